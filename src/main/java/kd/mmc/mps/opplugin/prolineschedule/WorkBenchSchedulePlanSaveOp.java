/*
 * Saves schedule plans from the workbench and writes the change in each plan's scheduled quantity
 * back onto the entries of its pending orders. All work happens only when the operation option
 * carries the fromWorkBench flag. beginOperationTransaction fills in the merge key, base unit and
 * base quantity, then snapshots the stored scheduleqty of every plan into oldPlanScheduleMap.
 * endOperationTransaction groups the plans, turns the difference between new and snapshot
 * quantities into write-back models, and applies them. A positive change is spread over the order
 * entries, and a negative change goes to the helper. Any overflow goes to non-source orders, and
 * the touched orders are then saved.
 */
package kd.mmc.mps.opplugin.prolineschedule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.mps.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.mps.business.helper.prolineschedule.MergeKeyHelper;
import kd.mmc.mps.business.helper.prolineschedule.PlanWriteBackOrderContext;
import kd.mmc.mps.business.helper.prolineschedule.PlanWriteBackOrderHelper;
import kd.mmc.mps.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.mps.common.model.PlanWriteBackOrderDetailModel;
import kd.mmc.mps.common.model.PlanWriteBackOrderModel;

public class WorkBenchSchedulePlanSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Plan id mapped to the scheduleqty stored before this save. beginOperationTransaction fills
     * it and both add*PlanWriteBackModel methods read it. A plan with no entry, such as a new one,
     * counts as having an old quantity of zero.
     */
    private Map<Long, BigDecimal> oldPlanScheduleMap = new HashMap<>(16);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // When the workbench flag is not reported, none of the extra fields are loaded.
        boolean fromWorkBench = this.getOption().tryGetVariableValue("fromWorkBench", new RefObject<>());
        if(!fromWorkBench) {
            return;
        }
        // 工作台保存参数
        Set<String> fieldSet = new HashSet<>(16);
        fieldSet.add("id");
        fieldSet.add("billno");
        fieldSet.add("scheduleline");
        fieldSet.add("sourceorderid");
        fieldSet.add("mergekey");
        fieldSet.add("scheduleqty");
        fieldSet.add("datasource");

        // Each merge dimension is mapped to its field on the plan, so the fields behind the merge
        // key are loaded with the entities. Dimensions that map to a blank plan field are skipped.
        List<String> mergeDimension = ManualScheduleHelper.getMergeDimension();
        for (String mergeField : mergeDimension) {
            String planField = ManualScheduleHelper.getPlanFieldByOrder(mergeField);
            if(StringUtils.isNotBlank(planField)) {
                fieldSet.add(planField);
            }
        }
        // The set keeps the added keys free of duplicates before they join the requested field
        // list.
        e.getFieldKeys().addAll(fieldSet);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        boolean fromWorkBench = this.getOption().tryGetVariableValue("fromWorkBench", new RefObject<>());
        if(!fromWorkBench) {
            return;
        }
        // 计算计划基本数量和基本单位
        for(DynamicObject dataEntity : e.getDataEntities()) {
            // An existing merge key is kept and is only computed when blank. Grouping by merge key
            // in the after-transaction step depends on it being set.
            if(StringUtils.isBlank(dataEntity.getString("mergekey"))) {
                MergeKeyHelper.calKeyStr(dataEntity);
            }
            long materielId = PlanWriteBackOrderHelper.getDynamicObjectLongValue(dataEntity, "materiel");
            long unitId = PlanWriteBackOrderHelper.getDynamicObjectLongValue(dataEntity, "unit");
            long baseUnitId = PlanWriteBackOrderHelper.getDynamicObjectLongValue(dataEntity, "baseunit");
            BigDecimal scheduleQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(dataEntity, "scheduleqty");
            // When the plan has no base unit, the material's base unit is used. If the material
            // cannot be loaded, baseUnitId stays 0.
            if(baseUnitId == 0) {
                DynamicObject matDynWithUnit = BusinessDataServiceHelper.loadSingleFromCache(materielId, "bd_material",
                        "baseunit");
                if(matDynWithUnit != null) {
                    baseUnitId = matDynWithUnit.getLong("baseunit.id");
                }
            }
            // The unit is loaded with its precision fields so the conversion below can round the
            // base quantity.
            DynamicObject baseUnitDyn=BusinessDataServiceHelper.loadSingleFromCache(baseUnitId, "bd_measureunits",
                "precision, precisionaccount");
            // Converts scheduleqty from the plan unit into the base unit for this material.
            BigDecimal desQtyConv = SchedulePlanHelper.getDesQtyConv(materielId, unitId, scheduleQty, baseUnitDyn);
            // The loaded unit object always replaces the base unit, even when one was already set.
            dataEntity.set("baseunit", baseUnitDyn);
            dataEntity.set("schedulebaseqty", desQtyConv);
        }

        Map<String, String> variables = this.getOption().getVariables();
        String paramIdStr = variables.get("paramId");
        String ctxIdStr = variables.get("ctxId");
        // Without both paramId and ctxId no snapshot is taken. endOperationTransaction skips
        // write-back under the same condition, so the two checks must stay in step.
        if(StringUtils.isBlank(paramIdStr) || StringUtils.isBlank(ctxIdStr)) {
            return;
        }
        // Runs before the save is written, so the query still sees the previous quantities that
        // the write-back diffs against.
        oldPlanScheduleMap = getOldScheduleQtyMap(e.getDataEntities());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        boolean fromWorkBench = this.getOption().tryGetVariableValue("fromWorkBench", new RefObject<>());
        if(!fromWorkBench) {
            return;
        }
        Map<String, String> variables = this.getOption().getVariables();
        String paramIdStr = variables.get("paramId");
        String ctxIdStr = variables.get("ctxId");
        if(StringUtils.isBlank(paramIdStr) || StringUtils.isBlank(ctxIdStr)) {
            return;
        }

        // Both ids must be numeric. Long.parseLong throws on anything else and aborts the
        // operation.
        PlanWriteBackOrderContext context = new PlanWriteBackOrderContext(Long.parseLong(paramIdStr), Long.parseLong(ctxIdStr));
        context.setOperationKey(e.getOperationKey());

        // 排产的原始单据
        DynamicObject[] schedulePlanArray = e.getDataEntities();
        // Only plans that pass the data-source filter are written back. If none pass, nothing is
        // written and no orders are saved.
        DynamicObject[] filteredPlans = ManualScheduleHelper.filterSchedulePlanByDataSource(schedulePlanArray);
        if(filteredPlans.length == 0) {
            return;
        }
        // Plan info is set before order info, and the models are built only after both. Auto
        // models are added first, so they are processed before manual ones in the loop below.
        context.setPlanInfo(filteredPlans);
        context.setOrderInfo();
        this.addAutoPlanWriteBackModel(context);
        this.addManualPlanWriteBackModel(context);

        List<PlanWriteBackOrderModel> writeBackModelList = new ArrayList<>(10);
        Map<Long, BigDecimal> planQtyMap = new HashMap<>(16);
        for(PlanWriteBackOrderModel writeBackModel : context.getWriteBackModelList()) {
            // Zero changes never reach this loop because both builders skip them. Only negative
            // changes take the subtract path.
            if(writeBackModel.getScheduleQty().compareTo(BigDecimal.ZERO) < 0) {
                PlanWriteBackOrderHelper.scheduleQtySubtractWriteBack(context, writeBackModel);
            } else {
                // The result is the part of the increase that no order could absorb.
                BigDecimal needWriteQty = this.scheduleQtyAddWriteBack(context, writeBackModel);
                if(needWriteQty.compareTo(BigDecimal.ZERO) > 0) {
                    // 生产组织允许排产数量超出订单数量时不提示错误
                    if(writeBackModel.getOrderId() != 0L) {
                        DynamicObject orderDyn = context.getOrderMap().get(writeBackModel.getOrderId());
                        Long orgId = PlanWriteBackOrderHelper.getDynamicObjectLongValue(orderDyn, "productorg");
                        // If the production org allows over-scheduling, the overflow is kept for a
                        // non-source order. Otherwise the change is logged and a KDBizException
                        // aborts the save, listing the plan numbers.
                        if("true".equalsIgnoreCase(PlanWriteBackOrderHelper.getAllowScheduleQtyOverLimit(orgId))) {
                            DynamicObject planDyn = writeBackModel.getPlanDynList().get(0);
                            writeBackModelList.add(writeBackModel);
                            // The overflow is recorded only against the first plan of the group,
                            // keyed by that plan's id.
                            planQtyMap.put(planDyn.getLong("id"), needWriteQty);
                        } else {
                            context.logErrorChangeInfo(writeBackModel);
                            throw new KDBizException(
                                ResManager.loadKDString("排产计划:%s 反写待排产订单失败，待排产订单可反写数量不足。", "WorkBenchSchedulePlanSaveOp_0", "mmc-mps-opplugin", String.join(",", writeBackModel.getPlanNoList())));
                        }
                    } else {
                        // Models without an order id always keep their overflow, with no org
                        // check.
                        DynamicObject planDyn = writeBackModel.getPlanDynList().get(0);
                        writeBackModelList.add(writeBackModel);
                        planQtyMap.put(planDyn.getLong("id"), needWriteQty);
                    }
                }
            }
        }

        if(writeBackModelList.size() > 0) {
            // Overflow quantities are saved only when at least one model overflowed.
            PlanWriteBackOrderHelper.saveNonSourceOrder(writeBackModelList, planQtyMap);
        }
        // Persists the orders that scheduleQtyAddWriteBack collected in the context's save list.
        context.saveChangeOrder();
    }

    @SuppressWarnings("unchecked")
    private BigDecimal scheduleQtyAddWriteBack(PlanWriteBackOrderContext context, PlanWriteBackOrderModel writeBackModel) {
        List<Long> orderIds = PlanWriteBackOrderHelper.getSortOrderIdByModel(context, writeBackModel);
        // 需写回的排产量
        BigDecimal needWriteQty = writeBackModel.getScheduleQty();
        for(Long orderId : orderIds) {
            DynamicObject orderDyn = context.getOrderMap().get(orderId);
            // Candidate ids missing from the loaded order map are skipped, not treated as an
            // error.
            if(orderDyn == null) {
                continue;
            }
            // Stops once the whole change is placed. Later orders stay untouched and are not added
            // to the save list.
            if(needWriteQty.compareTo(BigDecimal.ZERO) <= 0) {
                break;
            }
            BigDecimal orderQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(orderDyn, "orderqty");
            DynamicObjectCollection entryColl = orderDyn.getDynamicObjectCollection("entryentity");
            // 找到所有绑定产线的数据
            Map<String, Object> resulteMap = this.getOrderEntryInfo(orderDyn, writeBackModel);
            // 找到绑定当前产线的数据
            List<DynamicObject> lineEntryDynList = (List<DynamicObject>) resulteMap.get("lineEntryDyn");
            // 找到所有不绑定产线的数据
            List<DynamicObject> noLineEntryDynList = (List<DynamicObject>) resulteMap.get("noLineEntryDyn");
            // 所有已绑定的数量
            BigDecimal haveLineAssainedQty = (BigDecimal) resulteMap.getOrDefault("haveLineAssainedQty",
                    BigDecimal.ZERO);
            // 自由数量,待排数量
            BigDecimal freeQty = orderQty.subtract(haveLineAssainedQty);
            // 绑定当前产线的行的待排数量合计
            BigDecimal unScheduleQty = BigDecimal.ZERO;
            // Sums the unscheduled quantity of the entries bound to this schedule line. That
            // quantity can be consumed in addition to the order's free quantity.
            for(DynamicObject lineEntryDyn : lineEntryDynList) {
                unScheduleQty = unScheduleQty
                        .add(PlanWriteBackOrderHelper.getDynamicBigDecimalValue(lineEntryDyn, "unscheduledqty"));
            }
            // 反写后订单剩余量
            BigDecimal orderRemainQty = freeQty.add(unScheduleQty);
            // orderRemainQty is the free quantity plus this line's unscheduled quantity. For
            // example, orderqty 100 with 70 bound to lines (20 of it unscheduled on this line)
            // gives 30 + 20 = 50. When it is zero, the order is skipped.
            if(orderRemainQty.compareTo(BigDecimal.ZERO) == 0) {
                // 订单剩余量为0跳过
                continue;
            }
            BigDecimal canWriteQty = BigDecimal.ZERO;
            // For a remainder of 50, a need of 80 gives canWriteQty 50, a need of 30 and a
            // remainder of 0. A need of 20 gives canWriteQty 20, a need of 0 and a remainder of
            // 30.
            if(needWriteQty.compareTo(orderRemainQty) > 0) {
                canWriteQty = orderRemainQty;
                needWriteQty = needWriteQty.subtract(orderRemainQty);
                orderRemainQty = BigDecimal.ZERO;
            } else {
                canWriteQty = needWriteQty;
                orderRemainQty = orderRemainQty.subtract(needWriteQty);
                needWriteQty = BigDecimal.ZERO;
            }
            // 记录订单明细
            writeBackModel.getOrderDetailList()
                    .add(new PlanWriteBackOrderDetailModel(orderDyn.getString("billno"), canWriteQty, BigDecimal.ZERO));
            // Any order that receives a share is queued for saving by saveChangeOrder.
            context.getSaveOrderList().add(orderDyn);
            // Entries already bound to this line take the quantity first. Otherwise the order's
            // free entry is turned into a bound entry.
            if(CollectionUtils.isNotEmpty(lineEntryDynList)) {
                // 更新已绑定的数据
                BigDecimal needMergeQty = BigDecimal.ZERO;
                // Moves canWriteQty from unscheduled to scheduled-unlocked, entry by entry. For
                // example, entries with 10 and 15 unscheduled and canWriteQty 30 become 0 and 0,
                // with unlock +10 and +15. That leaves 5 for the last entry.
                for(int i = 0; i < lineEntryDynList.size(); i++) {
                    DynamicObject lineEntryDyn = lineEntryDynList.get(i);
                    // 待排数量
                    BigDecimal entryUnScheduleQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(lineEntryDyn,
                            "unscheduledqty");
                    // 已排产未锁定数量
                    BigDecimal scheduledUnLockQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(lineEntryDyn,
                            "scheduledunlockqty");
                    if(canWriteQty.compareTo(BigDecimal.ZERO) > 0) {
                        if(entryUnScheduleQty.compareTo(BigDecimal.ZERO) > 0) {
                            // 待排数量减少，已排产未锁定数量增加
                            if(entryUnScheduleQty.compareTo(canWriteQty) < 0) {
                                scheduledUnLockQty = scheduledUnLockQty.add(entryUnScheduleQty);
                                canWriteQty = canWriteQty.subtract(entryUnScheduleQty);
                                entryUnScheduleQty = BigDecimal.ZERO;
                            } else {
                                entryUnScheduleQty = entryUnScheduleQty.subtract(canWriteQty);
                                scheduledUnLockQty = scheduledUnLockQty.add(canWriteQty);
                                canWriteQty = BigDecimal.ZERO;
                            }
                            // 当前绑定产线的待排数量不能小于0
                            lineEntryDyn.set("unscheduledqty",
                                    entryUnScheduleQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO
                                            : entryUnScheduleQty);
                            lineEntryDyn.set("scheduledunlockqty", scheduledUnLockQty);
                        }
                    }
                    // Whatever is left after the bound entries are drained comes from free
                    // quantity. It is added to both the unlocked and the assigned quantity of the
                    // last bound entry, and needMergeQty records it.
                    if(i == lineEntryDynList.size() - 1) {
                        if(canWriteQty.compareTo(BigDecimal.ZERO) > 0) {
                            // 把剩余的加到最后一条绑定中
                            needMergeQty = canWriteQty;
                            scheduledUnLockQty = scheduledUnLockQty.add(needMergeQty);
                            lineEntryDyn.set("scheduledunlockqty", scheduledUnLockQty);
                            BigDecimal assagineQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(lineEntryDyn,
                                    "assaginedqty");
                            assagineQty = assagineQty.add(needMergeQty);
                            lineEntryDyn.set("assaginedqty", assagineQty);
                        }
                    }
                }
                // The free quantity shrinks by the merged amount. In the example, 100 − (70 + 5)
                // leaves 25 on a single free entry. If the result is 0, the free entry is removed
                // entirely.
                if(needMergeQty.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal orderUnScheduleQty = orderQty.subtract(haveLineAssainedQty.add(needMergeQty));
                    // Collapses the free entries to one, so the quantities set below are not
                    // duplicated across several rows.
                    DynamicObject noLineEntryDyn = removeOtherNoLineEntry(entryColl, noLineEntryDynList);
                    if(orderUnScheduleQty.compareTo(BigDecimal.ZERO) == 0) {
                        // 移除全部不含产线信息的行
                        if(noLineEntryDyn != null) {
                            entryColl.remove(noLineEntryDyn);
                        }
                        // Continues with the next order. needWriteQty was already reduced for this
                        // one.
                        continue;
                    }
                    if(noLineEntryDyn == null) {
                        // With no free entry left, a new row is added to hold the remaining free
                        // quantity.
                        noLineEntryDyn = entryColl.addNew();
                    }
                    noLineEntryDyn.set("assaginedqty", orderUnScheduleQty);
                    // 待排产数量不能小于0
                    noLineEntryDyn.set("unscheduledqty",
                            orderUnScheduleQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : orderUnScheduleQty);
                }
            } else {
                // 未绑定产线，直接写回
                DynamicObject noLineEntryDyn = removeOtherNoLineEntry(entryColl, noLineEntryDynList);
                // Reuses the single free entry, or adds one, to hold the quantity now scheduled on
                // this line.
                if(noLineEntryDyn == null) {
                    noLineEntryDyn = entryColl.addNew();
                }
                // The whole share is scheduled at once, so the entry is assigned to the schedule
                // line with nothing left unscheduled.
                noLineEntryDyn.set("assaginedqty", canWriteQty);
                // 未绑定产线，直接排产，待排数量为0
                noLineEntryDyn.set("unscheduledqty", BigDecimal.ZERO);
                noLineEntryDyn.set("scheduledunlockqty", canWriteQty);
                noLineEntryDyn.set("appointline", writeBackModel.getScheduleLineId());
                // What remains of the free quantity moves to a fresh free entry. For example, a
                // remainder of 50 with 20 written leaves 30 on the new row.
                if(orderRemainQty.compareTo(BigDecimal.ZERO) > 0) {
                    // 反写后剩余量不为0，新增一条不绑定产线信息的行，剩余量为待排量
                    DynamicObject noLineDyn = entryColl.addNew();
                    noLineDyn.set("assaginedqty", orderRemainQty);
                    // 待排产量不能小于0
                    noLineDyn.set("unscheduledqty",
                            orderRemainQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : orderRemainQty);
                }
            }
        }
        // Zero means the change was fully absorbed. A positive value is the overflow handled by
        // the caller.
        return needWriteQty;
    }

    /**
     * Keeps the first free entry and removes every other one from the order's entry collection.
     * Returns null when the order has no free entry.
     */
    private static DynamicObject removeOtherNoLineEntry(DynamicObjectCollection entryColl,
            List<DynamicObject> noLineEntryDynList) {
        DynamicObject noLineEntryDyn = null;
        if(CollectionUtils.isNotEmpty(noLineEntryDynList)) {
            for(int i = 0; i < noLineEntryDynList.size(); i++) {
                if(i != 0) {
                    entryColl.remove(noLineEntryDynList.get(i));
                } else {
                    noLineEntryDyn = noLineEntryDynList.get(i);
                }
            }
        }
        return noLineEntryDyn;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getOrderEntryInfo(DynamicObject orderDyn, PlanWriteBackOrderModel writeBackModel) {
        List<DynamicObject> lineEntryDynList = new ArrayList<>(10);
        List<DynamicObject> noLineEntryDynList = new ArrayList<>(10);
        DynamicObjectCollection entryColl = orderDyn.getDynamicObjectCollection("entryentity");
        BigDecimal haveLineAssainedQty = BigDecimal.ZERO;
        for(int i = 0; i < entryColl.size(); i++) {
            DynamicObject entryDyn = entryColl.get(i);
            BigDecimal assaginedQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(entryDyn, "assaginedqty");
            long appiontLienId = entryDyn.getLong("appointline.id");
            long calcLineId = entryDyn.getLong("calcline.id");
            if(appiontLienId == 0 && calcLineId == 0) {
                noLineEntryDynList.add(entryDyn);
            } else {
                haveLineAssainedQty = haveLineAssainedQty.add(assaginedQty);
            }
            if(appiontLienId == writeBackModel.getScheduleLineId() || calcLineId == writeBackModel.getScheduleLineId()) {
                lineEntryDynList.add(entryDyn);
            }
        }
        // The caller reads these three keys with unchecked casts, so the key names and value types
        // must match there.
        Map<String, Object> resultMap = new HashMap<>(3);
        resultMap.put("haveLineAssainedQty", haveLineAssainedQty);
        resultMap.put("lineEntryDyn", lineEntryDynList);
        resultMap.put("noLineEntryDyn", noLineEntryDynList);
        return resultMap;
    }

    /**
     * Builds one model per merge key and schedule line from the manual plans. The model's quantity
     * is the summed change from the snapshot. For example, plans going 10 → 15 and 0 → 5 give +10.
     */
    private void addManualPlanWriteBackModel(PlanWriteBackOrderContext context) {
        for(Entry<String, Map<Long, List<DynamicObject>>> manualPlanEntry : context.getManualPlanMap().entrySet()) {
            String mergeKey = manualPlanEntry.getKey();
            for(Entry<Long, List<DynamicObject>> manualLinePlanEntry : manualPlanEntry.getValue().entrySet()) {
                Long lineId = manualLinePlanEntry.getKey();
                PlanWriteBackOrderModel writeBackModel = new PlanWriteBackOrderModel();
                writeBackModel.setPlanDynList(manualLinePlanEntry.getValue());
                // 按产线合并计划量的变化值
                BigDecimal scheduleQty = BigDecimal.ZERO;
                for(DynamicObject planDyn : manualLinePlanEntry.getValue()) {
                    // A plan absent from the snapshot, such as a newly created one, counts from
                    // zero.
                    BigDecimal oldScheduleQty = oldPlanScheduleMap.getOrDefault(planDyn.getLong("id"), BigDecimal.ZERO);
                    BigDecimal newScheduleQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(planDyn,
                            "scheduleqty");
                    scheduleQty = scheduleQty.add(newScheduleQty.subtract(oldScheduleQty));
                    // 排产单明细
                    writeBackModel.getPlanDetailList().add(
                            new PlanWriteBackOrderDetailModel(planDyn.getString("billno"), oldScheduleQty, newScheduleQty));
                }
                // 计划维度合计变化值为0，不需要处理写回
                if(scheduleQty.compareTo(BigDecimal.ZERO) == 0) {
                    // A group whose changes cancel out, such as +5 and −5, produces no model. Its
                    // plan details are discarded with it.
                    continue;
                }
                writeBackModel.setMergeKey(mergeKey);
                writeBackModel.setScheduleLineId(lineId);
                writeBackModel.setScheduleQty(scheduleQty);
                context.getWriteBackModelList().add(writeBackModel);
            }
        }
    }

    /**
     * Builds one model per order and schedule line from the auto plans, using the same
     * change-from-snapshot sum as the manual builder. Each order's models are queued in ascending
     * order of change.
     */
    private void addAutoPlanWriteBackModel(PlanWriteBackOrderContext context) {
        for(Entry<Long, Map<Long, List<DynamicObject>>> autoPlanEntry : context.getAutoPlanMap().entrySet()) {
            List<PlanWriteBackOrderModel> tempModelList = new ArrayList<>(10);
            Long orderId = autoPlanEntry.getKey();
            for(Entry<Long, List<DynamicObject>> autoLinePlanEntry : autoPlanEntry.getValue().entrySet()) {
                Long lineId = autoLinePlanEntry.getKey();
                PlanWriteBackOrderModel writeBackModel = new PlanWriteBackOrderModel();
                writeBackModel.setPlanDynList(autoLinePlanEntry.getValue());
                BigDecimal scheduleQty = BigDecimal.ZERO;
                for(DynamicObject planDyn : autoLinePlanEntry.getValue()) {
                    BigDecimal oldScheduleQty = oldPlanScheduleMap.getOrDefault(planDyn.getLong("id"), BigDecimal.ZERO);
                    BigDecimal newScheduleQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(planDyn,
                            "scheduleqty");
                    scheduleQty = scheduleQty.add(newScheduleQty.subtract(oldScheduleQty));
                    // 排产单明细
                    writeBackModel.getPlanDetailList().add(
                            new PlanWriteBackOrderDetailModel(planDyn.getString("billno"), oldScheduleQty, newScheduleQty));
                }
                // This check runs before the zero-change skip. An auto plan whose order cannot be
                // found aborts the save even when its quantity did not change.
                if(!context.getOrderMap().containsKey(orderId)) {
                    throw new KDBizException(
                            ResManager.loadKDString("排产计划：%s 未找到对应的待排产订单。", "WorkBenchSchedulePlanSaveOp_1", "mmc-mps-opplugin", String.join(",", writeBackModel.getPlanNoList())));
                }
                // 计划维度合计变化值为0，不需要处理写回
                if(scheduleQty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                writeBackModel.setOrderId(orderId);
                writeBackModel.setScheduleLineId(lineId);
                writeBackModel.setScheduleQty(scheduleQty);
                tempModelList.add(writeBackModel);
            }
            // 按变化量升序排列写回顺序
            tempModelList.sort((x, y) -> x.getScheduleQty().compareTo(y.getScheduleQty()));
            context.getWriteBackModelList().addAll(tempModelList);
        }
    }

    /**
     * Reads the stored scheduleqty of every plan being saved, keyed by plan id. Ids that are not
     * found are simply absent from the map.
     */
    private Map<Long, BigDecimal> getOldScheduleQtyMap(DynamicObject[] dataEntities) {
        List<Long> planIdList = Arrays.stream(dataEntities).map(x -> x.getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection oldPlanColl = QueryServiceHelper.query("mps_schedulplan_s", "id, scheduleqty",
                new QFilter[] {new QFilter("id", "in", planIdList)});
        // Builds the snapshot map. One id per row is expected, since the query filters on the
        // primary id.
        return oldPlanColl.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x.getBigDecimal("scheduleqty")));
    }

}
