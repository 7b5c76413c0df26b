/*
 * Write-back of schedule plan quantities onto pending orders (mps_unscheduleorder): building the
 * models from the plans' full scheduleqty, ordering the candidate orders, taking quantity back off
 * the orders, the org's over-limit setting and the non-source orders that hold an overflow.
 */
package kd.mmc.mps.business.helper.prolineschedule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.model.PlanWriteBackOrderDetailModel;
import kd.mmc.mps.common.model.PlanWriteBackOrderModel;

/**
 * Each add method turns the context's plan groups into models and skips a line whose plans sum to
 * zero. getSortOrderIdByModel picks the orders a model may change, and
 * scheduleQtySubtractWriteBack releases a negative model's quantity from them into the context's
 * save list.
 */
public class PlanWriteBackOrderHelper {

    /**
     * 自动计划：每个订单、产线一个模型，数量为计划排产数量合计；同一订单的模型按数量升序
     */
    public static void addAutoPlanWriteBackModel(PlanWriteBackOrderContext context) {
        for (Entry<Long, Map<Long, List<DynamicObject>>> autoPlanEntry : context.getAutoPlanMap().entrySet()) {
            List<PlanWriteBackOrderModel> tempModelList = new ArrayList<>(10);
            for (Entry<Long, List<DynamicObject>> linePlanEntry : autoPlanEntry.getValue().entrySet()) {
                PlanWriteBackOrderModel model = buildModel(linePlanEntry);
                if (model != null) {
                    model.setOrderId(autoPlanEntry.getKey());
                    tempModelList.add(model);
                }
            }
            // Sorting is per order, so the lines of one order run smallest quantity first: lines
            // at -5 and 3 give -5 then 3. Models of different orders keep the map's order.
            tempModelList.sort(Comparator.comparing(PlanWriteBackOrderModel::getScheduleQty));
            context.getWriteBackModelList().addAll(tempModelList);
        }
    }

    /**
     * 手工计划：每个合并键、产线一个模型，数量为计划排产数量合计
     */
    public static void addManualPlanWriteBackModel(PlanWriteBackOrderContext context) {
        for (Entry<String, Map<Long, List<DynamicObject>>> manualPlanEntry : context.getManualPlanMap().entrySet()) {
            for (Entry<Long, List<DynamicObject>> linePlanEntry : manualPlanEntry.getValue().entrySet()) {
                // Manual models are not sorted; they follow the merge key and line order of the
                // map.
                PlanWriteBackOrderModel model = buildModel(linePlanEntry);
                if (model != null) {
                    model.setMergeKey(manualPlanEntry.getKey());
                    context.getWriteBackModelList().add(model);
                }
            }
        }
    }

    /**
     * 一条产线的计划组成的模型，合计为 0 时为 null
     */
    private static PlanWriteBackOrderModel buildModel(Entry<Long, List<DynamicObject>> linePlanEntry) {
        PlanWriteBackOrderModel model = new PlanWriteBackOrderModel();
        model.setPlanDynList(linePlanEntry.getValue());
        BigDecimal scheduleQty = BigDecimal.ZERO;
        for (DynamicObject plan : linePlanEntry.getValue()) {
            BigDecimal planQty = getDynamicBigDecimalValue(plan, "scheduleqty");
            scheduleQty = scheduleQty.add(planQty);
            // Each plan is logged with old quantity 0 and its full scheduleqty as the new one. A
            // missing scheduleqty counts as 0.
            model.getPlanDetailList().add(new PlanWriteBackOrderDetailModel(plan.getString("billno"), BigDecimal.ZERO, planQty));
        }
        // compareTo ignores scale, so a sum of 0.00 is zero too. Plans of 10 and -10 on one line
        // give no model, and nothing is written back for them.
        if (scheduleQty.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        model.setScheduleLineId(linePlanEntry.getKey());
        model.setScheduleQty(scheduleQty);
        return model;
    }

    /**
     * 模型的候选订单：自动为其来源订单，手工为同合并键的已加载订单（按单号）；只含已加载的订单
     */
    public static List<Long> getSortOrderIdByModel(PlanWriteBackOrderContext context, PlanWriteBackOrderModel model) {
        Map<Long, DynamicObject> orderMap = context.getOrderMap();
        // An auto model's only candidate is its source order, and only when setOrderInfo loaded
        // it. Otherwise the list is empty and nothing is written.
        if (model.getOrderId() != 0L) {
            List<Long> orderIds = new ArrayList<>(1);
            if (orderMap.containsKey(model.getOrderId())) {
                orderIds.add(model.getOrderId());
            }
            return orderIds;
        }
        // A manual model takes every loaded order whose key, built from its own dimension fields,
        // equals the model's key; source orders of auto plans are included. The orders are sorted
        // by bill number as a string, ascending.
        return orderMap.values().stream()
                .filter(x -> MergeKeyHelper.getKeyStr(x, true).equals(model.getMergeKey()))
                .sorted(Comparator.comparing(x -> x.getString("billno")))
                .map(x -> x.getLong("id")).collect(Collectors.toCollection(ArrayList::new));
    }

    public static BigDecimal getDynamicBigDecimalValue(DynamicObject dyn, String key) {
        BigDecimal value = dyn.getBigDecimal(key);
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 引用的主键或数值，为空时为 0
     */
    public static long getDynamicObjectLongValue(DynamicObject dyn, String key) {
        // A reference gives its pk and a number is narrowed to long. Null or any other value gives
        // 0.
        Object value = MergeKeyHelper.getKeyValue(dyn.get(key));
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /**
     * 排产数量减少（模型数量为负）：按候选订单倒序，从绑定该产线的分录释放已排未锁数量到待排数量
     */
    public static void scheduleQtySubtractWriteBack(PlanWriteBackOrderContext context, PlanWriteBackOrderModel model) {
        List<Long> orderIds = getSortOrderIdByModel(context, model);
        // The list is reversed, so release starts from the last candidate, which is the highest
        // bill number for manual models.
        Collections.reverse(orderIds);
        // A reduction arrives as a negative total, so a model at -8 must release 8. A positive
        // model gives a negative need, and the loop below stops at once.
        BigDecimal needQty = model.getScheduleQty().negate();
        for (Long orderId : orderIds) {
            if (needQty.compareTo(BigDecimal.ZERO) <= 0) {
                break;
            }
            DynamicObject orderDyn = context.getOrderMap().get(orderId);
            BigDecimal beforeQty = needQty;
            for (DynamicObject entryDyn : orderDyn.getDynamicObjectCollection("entryentity")) {
                // An entry counts when either its appointed line or its calculated line is the
                // model's line.
                if (entryDyn.getLong("appointline.id") != model.getScheduleLineId()
                        && entryDyn.getLong("calcline.id") != model.getScheduleLineId()) {
                    continue;
                }
                BigDecimal unLockQty = getDynamicBigDecimalValue(entryDyn, "scheduledunlockqty");
                // Needing 8 with entries holding 5 and 10 unlocked: the first entry releases 5
                // (unlocked becomes 0, unscheduled rises by 5, need drops to 3), and the second
                // releases 3. Entries with nothing unlocked are skipped.
                BigDecimal releaseQty = needQty.min(unLockQty);
                if (releaseQty.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                entryDyn.set("scheduledunlockqty", unLockQty.subtract(releaseQty));
                entryDyn.set("unscheduledqty", getDynamicBigDecimalValue(entryDyn, "unscheduledqty").add(releaseQty));
                needQty = needQty.subtract(releaseQty);
            }
            // An order is saved and logged only if it released something. The detail holds the
            // released amount as a negative, for example -5 when 5 was released.
            if (beforeQty.compareTo(needQty) > 0) {
                context.getSaveOrderList().add(orderDyn);
                model.getOrderDetailList().add(new PlanWriteBackOrderDetailModel(orderDyn.getString("billno"),
                        needQty.subtract(beforeQty), BigDecimal.ZERO));
            }
        }
    }

    /**
     * 生产组织是否允许排产数量超出订单数量（"true"/"false"）
     */
    public static String getAllowScheduleQtyOverLimit(Long org) {
        DynamicObject param = QueryServiceHelper.queryOne("mps_param", "allowoverlimit",
                new QFilter[] {new QFilter("org", "=", org)});
        // When the org has no parameter record, the result is "false".
        return String.valueOf(param != null && param.getBoolean("allowoverlimit"));
    }

    /**
     * 超出部分生成无来源的待排产订单：每个模型一张，数量为其首个计划的超出量，绑定模型产线并计为已排未锁
     */
    public static void saveNonSourceOrder(List<PlanWriteBackOrderModel> models, Map<Long, BigDecimal> planQtyMap) {
        List<DynamicObject> orders = new ArrayList<>(models.size());
        for (PlanWriteBackOrderModel model : models) {
            // Only the first plan of the model is read. Its id picks the overflow quantity from
            // planQtyMap, and its bill number, material and org are copied onto the new order.
            DynamicObject plan = model.getPlanDynList().get(0);
            BigDecimal qty = planQtyMap.get(plan.getLong("id"));
            DynamicObject order = BusinessDataServiceHelper.newDynamicObject("mps_unscheduleorder");
            order.set("billno", plan.getString("billno"));
            order.set("material", plan.get("materiel"));
            order.set("productorg", plan.get("productorg"));
            order.set("orderqty", qty);
            order.set("schedustatus", "A");
            // The single entry is fully scheduled and unlocked on the model's line: the assigned
            // and unlocked quantities both equal the overflow, and nothing is left unscheduled.
            DynamicObject entryDyn = order.getDynamicObjectCollection("entryentity").addNew();
            entryDyn.set("assaginedqty", qty);
            entryDyn.set("unscheduledqty", BigDecimal.ZERO);
            entryDyn.set("scheduledunlockqty", qty);
            entryDyn.set("appointline", model.getScheduleLineId());
            orders.add(order);
        }
        // All new orders are saved in one call.
        SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));
    }
}
