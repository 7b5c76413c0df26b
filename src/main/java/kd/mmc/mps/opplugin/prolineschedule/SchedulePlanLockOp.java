/*
 * After the lock operation's transaction, writes locked schedule quantities back onto production
 * orders and marks the schedule plans as locked. It needs the paramId and ctxId option variables
 * to build a PlanWriteBackOrderContext holding the filtered plans, the operation key and order
 * data. The helpers add write-back models, and lockDataWriteBack moves each model's quantity from
 * scheduledunlockqty to locknum across orders in the helper's sort order, collecting touched
 * orders in the context's save list. The orders are saved once all models are applied, and then
 * every plan in the operation gets its lock fields set and is updated.
 */
package kd.mmc.mps.opplugin.prolineschedule;

import java.math.BigDecimal;
import java.util.Date;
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
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.mps.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.mps.business.helper.prolineschedule.PlanWriteBackOrderContext;
import kd.mmc.mps.business.helper.prolineschedule.PlanWriteBackOrderHelper;
import kd.mmc.mps.common.model.PlanWriteBackOrderDetailModel;
import kd.mmc.mps.common.model.PlanWriteBackOrderModel;

/**
 * <p>排产计划锁定保存操作插件<p>
 */

public class SchedulePlanLockOp extends AbstractOperationServicePlugIn {

    /**
     * 重写 操作属性注册事件，注册操作需要加载的字段
     *
     * @param e 属性注册事件的参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        // Every field of the bill entity is registered so whole plan rows are loaded for the
        // helpers and for the update at the end.
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // paramId and ctxId come from the caller's option variables; if either is blank the hook
        // returns with no order write-back and no lock flags set.
        Map<String, String> variables = getOption().getVariables();
        String paramIdStr = variables.get("paramId");
        String ctxIdStr = variables.get("ctxId");
        if (StringUtils.isBlank(paramIdStr) || StringUtils.isBlank(ctxIdStr)) {
            return;
        }

        // Long.parseLong throws NumberFormatException if either variable holds non-numeric text.
        PlanWriteBackOrderContext context = new PlanWriteBackOrderContext(Long.parseLong(paramIdStr), Long.parseLong(ctxIdStr));
        // 操作标识
        context.setOperationKey(e.getOperationKey());
        //排产计划单
        DynamicObject[] schedulePlanArray = e.getDataEntities();
        // Only the filtered plans feed the write-back, but the loop further down flags every plan
        // in schedulePlanArray.
        DynamicObject[] filteredPlans = ManualScheduleHelper.filterSchedulePlanByDataSource(schedulePlanArray);
        context.setPlanInfo(filteredPlans);
        context.setOrderInfo();
        //计算自动、手工排产回写数据
        PlanWriteBackOrderHelper.addAutoPlanWriteBackModel(context);
        // Automatic and manual plans are turned into models separately; the loop below then walks
        // the model list returned by the context.
        PlanWriteBackOrderHelper.addManualPlanWriteBackModel(context);
        //回写生产订单已排未锁数量、已排已锁数量、订单排产状态
        for (PlanWriteBackOrderModel writeBackModel : context.getWriteBackModelList()) {
            // Every model works on the same order objects held by the context, so a later model
            // sees the quantities that earlier models have already changed.
            lockDataWriteBack(context, writeBackModel);
        }
        //保存生产订单
        context.saveChangeOrder();

        //排产计划行保存锁定信息
        for (DynamicObject schedulePlan : schedulePlanArray) {
            // biztype B goes with lock TRUE; the unlock operation sets it back to A.
            schedulePlan.set("lock", Boolean.TRUE);
            schedulePlan.set("biztype", "B");

            // The locker is the current user's id, and the lock time is the server clock at this
            // moment.
            schedulePlan.set("locker", UserServiceHelper.getCurrentUserId());
            schedulePlan.set("locktime", new Date());
        }
        SaveServiceHelper.update(schedulePlanArray);
    }

    /**工序计划的锁定回写预排未锁数量、已排已锁数量、订单排产状态。
     *
     * 按排序后的生产订单顺序，将本次排产的锁定数量依次分配到各订单行的剩余预排未锁数量，当分配完所有数量后，剩余未分配订单不处理。
     *
     * @param context 回写上下文
     * @param writeBackModel 回写模型
     */
    public static void lockDataWriteBack(PlanWriteBackOrderContext context, PlanWriteBackOrderModel writeBackModel) {
        //排序好的生产订单ID
        List<Long> orderIds = PlanWriteBackOrderHelper.getSortOrderIdByModel(context, writeBackModel);
        // 本次排产的锁定数量
        BigDecimal needWriteQty = writeBackModel.getScheduleQty();
        // Plan rows are gathered per order line; the check below compares this lock against
        // everything still unlocked on the model's line.
        writeBackModel.getPlanDynList();

        //增加条件，成功锁定的数量不能大于待排产订单的累计已排未锁数量，否则判定为数据不一致。
        BigDecimal scheduledunlockCount = BigDecimal.ZERO;
        // Sums scheduledunlockqty over the entry rows of the model's schedule line, the rows the
        // loop below locks on.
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
                BigDecimal scheduledunlockqty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(row, "scheduledunlockqty");
                scheduledunlockCount = scheduledunlockCount.add(scheduledunlockqty);
            }
        }
        // Worked case: locking 50 when the rows hold 30 and 10 unlocked (40 in total) throws a
        // KDBizException carrying both amounts, which aborts the write-back.
        if (needWriteQty.compareTo(scheduledunlockCount) > 0) {
            throw new KDBizException(ResManager.loadKDString("\u672c\u6b21\u9501\u5b9a\u6570\u91cf\u201c%1$s\u201d\u5927\u4e8e\u5f85\u6392\u4ea7\u8ba2\u5355\u7684\u7d2f\u8ba1\u5df2\u6392\u672a\u9501\u6570\u91cf\u201c%2$s\u201d\u3002", "SchedulePlanLockOp_0", "mmc-mps-opplugin", needWriteQty, scheduledunlockCount));
        }

        //工序计划进行锁定回写生产订单
        for (Long orderId : orderIds) {
            // Records the amount still to allocate before this order, so beforeQty minus
            // needWriteQty is what this order took.
            BigDecimal beforeQty = needWriteQty;
            DynamicObject orderDyn = context.getOrderMap().get(orderId);
            if (orderDyn == null) {
                continue;
            }
            // Once the full quantity is allocated, the loop stops, and the remaining orders are
            // neither changed nor added to the save list.
            if (needWriteQty.compareTo(BigDecimal.ZERO) <= 0) {
                break;
            }
            DynamicObjectCollection entryColl = orderDyn.getDynamicObjectCollection("entryentity");
            //订单分录累计锁定数量
            BigDecimal lockNumSum = BigDecimal.ZERO;
            for (DynamicObject entryDyn : entryColl) {
                long appiontLienId = entryDyn.getLong("appointline.id");
                long calcLineId = entryDyn.getLong("calcline.id");
                // A row takes part only when its appointline or its calcline matches the model's
                // schedule line; other rows keep their quantities.
                if (appiontLienId != writeBackModel.getScheduleLineId() && calcLineId != writeBackModel.getScheduleLineId()) {
                    continue;
                }
                //最多可锁数量
                BigDecimal scheduledUnLockQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(entryDyn, "scheduledunlockqty");
                //实际回写数量
                BigDecimal writeBackQty = needWriteQty;
                // Worked case: with 30 needed and a row holding 20 unlocked, 20 is written and 10
                // remains; a next row holding 15 receives 10 and the remainder drops to 0, and
                // later matching rows get a write of 0.
                if (writeBackQty.compareTo(scheduledUnLockQty) > 0) {
                    needWriteQty = needWriteQty.subtract(scheduledUnLockQty);
                    writeBackQty = scheduledUnLockQty;
                } else {
                    needWriteQty = BigDecimal.ZERO;
                }
                //生产订单更新预排未锁数量
                entryDyn.set("scheduledunlockqty", scheduledUnLockQty.subtract(writeBackQty));
                //生产订单更新已排已锁数量
                BigDecimal lockNum = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(entryDyn, "locknum");
                BigDecimal newLockNum = lockNum.add(writeBackQty);
                entryDyn.set("locknum", newLockNum);
                // lockNumSum adds the new locknum of each matching row, and the status is
                // re-evaluated after every row, so the last matching row decides: below the
                // order-level orderqty gives C, otherwise B.
                lockNumSum = lockNumSum.add(newLockNum);
                //排产（锁定）排产状态判断
                if (lockNumSum.compareTo(PlanWriteBackOrderHelper.getDynamicBigDecimalValue(orderDyn, "orderqty")) < 0) {
                    //累计锁定数量小于订单数量
                    orderDyn.set("schedustatus", "C");
                } else {
                    //累计锁定数量不小于订单数量
                    orderDyn.set("schedustatus", "B");
                }
            }
            // The order is queued for saving even when no row matched and nothing was allocated to
            // it.
            context.getSaveOrderList().add(orderDyn);
            //订单维度回写数据生成
            writeBackModel.getOrderDetailList().add(new PlanWriteBackOrderDetailModel(orderDyn.getString("billno"), beforeQty.subtract(needWriteQty), BigDecimal.ZERO));
        }
    }
}
