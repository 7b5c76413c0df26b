/*
 * Reverses the lock write-back after the unlock operation's transaction. It builds the same
 * PlanWriteBackOrderContext from the paramId and ctxId option variables. unLockDataWriteBack then
 * moves each model's quantity from locknum back to scheduledunlockqty, walking orders in the
 * reverse of the helper's sort order, so orders filled first by a lock are released last. The
 * schedule status becomes A when the locked total of an order's matching rows reaches zero. Every
 * plan then has its lock fields cleared; here the plans are updated before the changed orders are
 * saved.
 */
package kd.mmc.mps.opplugin.prolineschedule;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.mps.business.helper.prolineschedule.PlanWriteBackOrderContext;
import kd.mmc.mps.business.helper.prolineschedule.PlanWriteBackOrderHelper;
import kd.mmc.mps.common.model.PlanWriteBackOrderDetailModel;
import kd.mmc.mps.common.model.PlanWriteBackOrderModel;

/**
 * <p>排产计划取消锁定操作插件<p>
 */

public class SchedulePlanUnLockOp extends AbstractOperationServicePlugIn {

    /**
     * 重写 操作属性注册事件，注册操作需要加载的字段
     *
     * @param e 属性注册事件的参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        // Every bill field is loaded so whole plan rows reach the helpers and the update.
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        Map<String, String> variables = getOption().getVariables();
        String paramIdStr = variables.get("paramId");
        String ctxIdStr = variables.get("ctxId");
        // If either option variable is blank, the hook returns with no order write-back and no
        // plan changes.
        if (StringUtils.isBlank(paramIdStr) || StringUtils.isBlank(ctxIdStr)) {
            return;
        }
        //排产计划单
        DynamicObject[] schedulePlanArray = e.getDataEntities();
        // Only the filtered plans drive the write-back, but every plan in schedulePlanArray has
        // its lock fields cleared below.
        DynamicObject[] filteredPlans = ManualScheduleHelper.filterSchedulePlanByDataSource(schedulePlanArray);
        PlanWriteBackOrderContext context = new PlanWriteBackOrderContext(Long.parseLong(paramIdStr), Long.parseLong(ctxIdStr));
        // 操作标识
        context.setOperationKey(e.getOperationKey());
        context.setPlanInfo(filteredPlans);
        context.setOrderInfo();
        //计算自动、手工排产回写数据
        PlanWriteBackOrderHelper.addAutoPlanWriteBackModel(context);
        // These two helpers add the models for automatic and manual plans that the loop below
        // walks.
        PlanWriteBackOrderHelper.addManualPlanWriteBackModel(context);
        //回写生产订单已排未锁数量、已排已锁数量、订单排产状态
        for (PlanWriteBackOrderModel writeBackModel : context.getWriteBackModelList()) {
            // The models apply in turn to shared order objects, so each one sees the changes made
            // by earlier models.
            unLockDataWriteBack(context, writeBackModel);
        }

        //回写排产计划锁定
        for (DynamicObject schedulePlan : schedulePlanArray) {
            // The plan returns to the unlocked state: lock FALSE, biztype A, with locker and
            // locktime cleared to null.
            schedulePlan.set("lock", Boolean.FALSE);
            schedulePlan.set("biztype", "A");

            schedulePlan.set("locker", null);
            schedulePlan.set("locktime", null);
        }
        // The plans are saved first, then the orders collected in the context's save list.
        SaveServiceHelper.update(schedulePlanArray);
        context.saveChangeOrder();
    }

    /**
     * 工序计划的取消锁定回写已排未锁、已排已锁、排产状态。
     *
     * 按排序后的生产订单倒序，将本次排产的解锁数量依次分配到各订单行的剩余已排已锁数量，当分配完所有数量后，剩余未分配订单不处理。
     * @param context 回写上下文
     * @param writeBackModel 回写模型
     */
    public static void unLockDataWriteBack(PlanWriteBackOrderContext context, PlanWriteBackOrderModel writeBackModel) {
        //排序好的生产订单ID
        List<Long> orderIds = PlanWriteBackOrderHelper.getSortOrderIdByModel(context, writeBackModel);
        // 本次排产的数量
        BigDecimal needWriteQty = writeBackModel.getScheduleQty();
        // Plan rows are gathered per order line; the check below compares this release against
        // everything currently locked on the model's line.
        writeBackModel.getPlanDynList();

        //增加条件，取消锁定的已排已锁数量不能大于待排产订单的累计已排已锁数量，否则判定为数据不一致。
        BigDecimal lockNumCount = BigDecimal.ZERO;
        //按倒序处理订单
        Collections.reverse(orderIds);
        // Sums locknum over the entry rows of the model's schedule line, the rows the loop below
        // releases from.
        for (Long orderId : orderIds) {
            DynamicObject orderDyn = context.getOrderMap().get(orderId);
            if (orderDyn == null) {
                continue;
            }
            DynamicObjectCollection entryColl = orderDyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entryColl) {
                if (row.getLong("appointline.id") != writeBackModel.getScheduleLineId() && row.getLong("calcline.id") != writeBackModel.getScheduleLineId()) {
                    continue;
                }
                BigDecimal lcokNum = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(row, "locknum");
                lockNumCount = lockNumCount.add(lcokNum);
            }
        }
        // Worked case: releasing 25 when the rows hold 20 locked in total throws a KDBizException
        // carrying both amounts.
        if (needWriteQty.compareTo(lockNumCount) > 0) {
            throw new KDBizException(ResManager.loadKDString("\u672c\u6b21\u89e3\u9501\u6570\u91cf\u201c%1$s\u201d\u5927\u4e8e\u5f85\u6392\u4ea7\u8ba2\u5355\u7684\u7d2f\u8ba1\u9501\u5b9a\u6570\u91cf\u201c%2$s\u201d\u3002",
                    "SchedulePlanUnLockOp_0", "mmc-mps-opplugin", needWriteQty, lockNumCount));
        }

        //工序计划进行取消锁定回写生产订单
        for (Long orderId : orderIds) {
            // Records the amount still to release before this order; the difference afterwards is
            // this order's share.
            BigDecimal beforeQty = needWriteQty;
            DynamicObject orderDyn = context.getOrderMap().get(orderId);
            if (orderDyn == null) {
                continue;
            }
            // Stops once the full quantity is released; the remaining orders are neither changed
            // nor saved.
            if (needWriteQty.compareTo(BigDecimal.ZERO) <= 0) {
                break;
            }
            DynamicObjectCollection entryColl = orderDyn.getDynamicObjectCollection("entryentity");
            //订单分录累计锁定数量
            BigDecimal lockNumSum = BigDecimal.ZERO;
            for (DynamicObject entryDyn : entryColl) {
                long appiontLienId = entryDyn.getLong("appointline.id");
                long calcLineId = entryDyn.getLong("calcline.id");
                // Only rows whose appointline or calcline matches the model's schedule line take
                // part.
                if (appiontLienId != writeBackModel.getScheduleLineId() && calcLineId != writeBackModel.getScheduleLineId()) {
                    continue;
                }

                //已排已锁数量，即最多可解锁数量
                BigDecimal lockQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(entryDyn, "locknum");
                //预排未锁数量
                BigDecimal scheduledUnLockQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(entryDyn, "scheduledunlockqty");
                //实际回写数量
                BigDecimal writeBackQty = needWriteQty;
                // Worked case: with 30 to release and a row holding 12 locked, 12 is released and
                // 18 remains for the next matching row or order.
                if (writeBackQty.compareTo(lockQty) > 0) {
                    needWriteQty = needWriteQty.subtract(lockQty);
                    writeBackQty = lockQty;
                } else {
                    needWriteQty = BigDecimal.ZERO;
                }
                //生产订单更新预排未锁数量
                entryDyn.set("scheduledunlockqty", scheduledUnLockQty.add(writeBackQty));
                //生产订单更新已排已锁数量
                BigDecimal lockNum = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(entryDyn, "locknum");
                // lockNum is re-read from the row and equals lockQty above, so the result is never
                // below zero.
                BigDecimal newLockNum = lockNum.subtract(writeBackQty);
                entryDyn.set("locknum", newLockNum);
                // lockNumSum adds the remaining locknum of each matching row processed so far.
                lockNumSum = lockNumSum.add(newLockNum);
                //排产（取消锁定）排产状态判断
                if (lockNumSum.compareTo(BigDecimal.ZERO) == 0) {
                    //累计锁定数量等于0
                    orderDyn.set("schedustatus", "A");
                } else {
                    if (lockNumSum.compareTo(PlanWriteBackOrderHelper.getDynamicBigDecimalValue(orderDyn, "orderqty")) < 0) {
                        //累计锁定数量小于订单数量
                        orderDyn.set("schedustatus", "C");
                    } else {
                        //累计锁定数量不小于订单数量
                        orderDyn.set("schedustatus", "B");
                    }
                }
            }
            // The order is queued for saving even when no row matched and nothing was released.
            context.getSaveOrderList().add(orderDyn);
            // The detail records the bill number, the quantity released from this order and a zero
            // third amount.
            writeBackModel.getOrderDetailList().add(new PlanWriteBackOrderDetailModel(orderDyn.getString("billno"), beforeQty.subtract(needWriteQty), BigDecimal.ZERO));
        }
    }
}
