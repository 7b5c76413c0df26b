/*
 * State of one schedule plan write-back onto pending orders (mps_unscheduleorder): the plans
 * grouped by order (auto: plans with a sourceorderid) or by merge key (manual), then by schedule
 * line; the loaded orders by id; the write-back models; and the orders to save.
 */
package kd.mmc.mps.business.helper.prolineschedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.model.PlanWriteBackOrderModel;

/**
 * Carries one write-back run from grouping to saving. setOrderInfo reads the plan maps that
 * setPlanInfo fills, so calling it first loads no orders. The maps and lists are handed out by
 * reference, for the helper methods to read and append to.
 */
public class PlanWriteBackOrderContext {

    private static final Log log = LogFactory.getLog(PlanWriteBackOrderContext.class);

    /**
     * Order fields that every load reads. setOrderInfo appends the merge dimension fields, so
     * MergeKeyHelper.getKeyStr(order, true) can read them on the loaded orders.
     */
    private static final String ORDER_FIELDS = "billno,orderqty,productorg,schedustatus,assaginedqty,unscheduledqty,"
            + "scheduledunlockqty,locknum,appointline,calcline";

    /**
     * paramId and ctxId are only written to the error log.
     */
    private final long paramId;

    private final long ctxId;

    private String operationKey;

    /** 订单ID -> 产线ID -> 计划 */
    private final Map<Long, Map<Long, List<DynamicObject>>> autoPlanMap = new LinkedHashMap<>(16);

    /** 合并键 -> 产线ID -> 计划 */
    private final Map<String, Map<Long, List<DynamicObject>>> manualPlanMap = new LinkedHashMap<>(16);

    /** 订单ID -> 待排产订单 */
    private final Map<Long, DynamicObject> orderMap = new LinkedHashMap<>(16);

    private final List<PlanWriteBackOrderModel> writeBackModelList = new ArrayList<>(16);

    /**
     * An order changed by several models is added once per model, and saveChangeOrder drops the
     * repeats.
     */
    private final List<DynamicObject> saveOrderList = new ArrayList<>(16);

    public PlanWriteBackOrderContext(long paramId, long ctxId) {
        this.paramId = paramId;
        this.ctxId = ctxId;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public Map<Long, Map<Long, List<DynamicObject>>> getAutoPlanMap() {
        return autoPlanMap;
    }

    public Map<String, Map<Long, List<DynamicObject>>> getManualPlanMap() {
        return manualPlanMap;
    }

    public Map<Long, DynamicObject> getOrderMap() {
        return orderMap;
    }

    public List<PlanWriteBackOrderModel> getWriteBackModelList() {
        return writeBackModelList;
    }

    public List<DynamicObject> getSaveOrderList() {
        return saveOrderList;
    }

    /**
     * 按来源订单（自动）或合并键（手工）、再按产线分组计划
     */
    public void setPlanInfo(DynamicObject[] plans) {
        for (DynamicObject plan : plans) {
            long orderId = PlanWriteBackOrderHelper.getDynamicObjectLongValue(plan, "sourceorderid");
            long lineId = PlanWriteBackOrderHelper.getDynamicObjectLongValue(plan, "scheduleline");
            Map<Long, List<DynamicObject>> linePlanMap;
            if (orderId != 0L) {
                linePlanMap = autoPlanMap.computeIfAbsent(orderId, k -> new LinkedHashMap<>(4));
            } else {
                // A plan without a merge key gets one computed and set on it here, so the plan
                // object itself is changed. With dimensions material and productorg, material pk
                // 100 and org pk 5 give the key 100_5.
                if (StringUtils.isBlank(plan.getString("mergekey"))) {
                    MergeKeyHelper.calKeyStr(plan);
                }
                linePlanMap = manualPlanMap.computeIfAbsent(plan.getString("mergekey"), k -> new LinkedHashMap<>(4));
            }
            // Plans of the same group and line share one list, kept in input order.
            linePlanMap.computeIfAbsent(lineId, k -> new ArrayList<>(4)).add(plan);
        }
    }

    /**
     * 加载自动计划的来源订单，以及与手工计划合并维度相同的订单
     */
    public void setOrderInfo() {
        List<String> dimensions = ManualScheduleHelper.getMergeDimension();
        // With only the default dimension, the field list ends in ,calcline,material.
        String fields = ORDER_FIELDS + "," + String.join(",", dimensions);
        // The source-order query runs only when there are auto plans.
        if (!autoPlanMap.isEmpty()) {
            putOrders(BusinessDataServiceHelper.load("mps_unscheduleorder", fields,
                    new QFilter[] {new QFilter("id", "in", new ArrayList<>(autoPlanMap.keySet()))}));
        }
        for (Map<Long, List<DynamicObject>> linePlanMap : manualPlanMap.values()) {
            // All plans of a group share its merge key, so the first plan of the first line stands
            // for the group's dimension values. No group is empty, because setPlanInfo creates
            // each group while adding a plan to it.
            DynamicObject plan = linePlanMap.values().iterator().next().get(0);
            List<QFilter> filters = new ArrayList<>(4);
            for (String dimension : dimensions) {
                String planField = ManualScheduleHelper.getPlanFieldByOrder(dimension);
                if (StringUtils.isNotBlank(planField)) {
                    // Each dimension with a plan field becomes an equality filter of the order
                    // field on the plan field's value, with a reference compared by its pk.
                    // Dimensions without a plan field are skipped, as in getKeyStr.
                    filters.add(new QFilter(dimension, "=", MergeKeyHelper.getKeyValue(plan.get(planField))));
                }
            }
            // There is one load per merge key group.
            putOrders(BusinessDataServiceHelper.load("mps_unscheduleorder", fields, filters.toArray(new QFilter[0])));
        }
    }

    private void putOrders(DynamicObject[] orders) {
        for (DynamicObject order : orders) {
            // An order found by more than one query keeps its first loaded object, so every model
            // that writes to it changes the same instance.
            orderMap.putIfAbsent(order.getLong("id"), order);
        }
    }

    /**
     * 保存变更的订单，每张只保存一次
     */
    public void saveChangeOrder() {
        Set<DynamicObject> saved = Collections.newSetFromMap(new IdentityHashMap<>());
        // Repeats are dropped by object identity rather than equals, and each order keeps the
        // position of its first occurrence. Nothing is saved when no order changed.
        List<DynamicObject> orders = saveOrderList.stream().filter(saved::add).collect(Collectors.toList());
        if (!orders.isEmpty()) {
            SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 记录回写失败的变更信息
     */
    public void logErrorChangeInfo(PlanWriteBackOrderModel model) {
        log.error("plan write-back failed, operation={}, paramId={}, ctxId={}, plans={}, scheduleQty={}, planDetails={}, orderDetails={}",
                operationKey, paramId, ctxId, model.getPlanNoList(), model.getScheduleQty(), model.getPlanDetailList(),
                model.getOrderDetailList());
    }
}
