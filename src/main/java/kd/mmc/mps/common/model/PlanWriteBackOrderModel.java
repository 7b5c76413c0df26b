/*
 * One unit of schedule plan write-back: the plans of one order (auto) or one merge key (manual)
 * on one schedule line, the quantity to write onto the pending orders, and the plan and order
 * details kept for the log. An order id of 0 means a manual model.
 */
package kd.mmc.mps.common.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class PlanWriteBackOrderModel {

    private Long orderId = 0L;

    private Long scheduleLineId = 0L;

    private String mergeKey;

    private BigDecimal scheduleQty = BigDecimal.ZERO;

    private List<DynamicObject> planDynList = new ArrayList<>(10);

    private final List<PlanWriteBackOrderDetailModel> planDetailList = new ArrayList<>(10);

    private final List<PlanWriteBackOrderDetailModel> orderDetailList = new ArrayList<>(10);

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public Long getScheduleLineId() {
        return scheduleLineId;
    }

    public void setScheduleLineId(Long scheduleLineId) {
        this.scheduleLineId = scheduleLineId;
    }

    public String getMergeKey() {
        return mergeKey;
    }

    public void setMergeKey(String mergeKey) {
        this.mergeKey = mergeKey;
    }

    public BigDecimal getScheduleQty() {
        return scheduleQty;
    }

    public void setScheduleQty(BigDecimal scheduleQty) {
        this.scheduleQty = scheduleQty;
    }

    public List<DynamicObject> getPlanDynList() {
        return planDynList;
    }

    public void setPlanDynList(List<DynamicObject> planDynList) {
        this.planDynList = planDynList;
    }

    public List<PlanWriteBackOrderDetailModel> getPlanDetailList() {
        return planDetailList;
    }

    public List<PlanWriteBackOrderDetailModel> getOrderDetailList() {
        return orderDetailList;
    }

    /**
     * 计划单号：取自计划行
     */
    public List<String> getPlanNoList() {
        return planDynList.stream().map(x -> x.getString("billno")).collect(Collectors.toList());
    }
}
