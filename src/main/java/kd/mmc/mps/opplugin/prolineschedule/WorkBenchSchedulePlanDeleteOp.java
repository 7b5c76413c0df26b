/*
 * When schedule plans are deleted from the workbench, takes their scheduled quantities back off
 * the orders they were written to. Both handlers act only when the "fromWorkBench" option variable
 * is present. onPreparePropertys loads the plan fields the write-back reads.
 * endOperationTransaction builds a PlanWriteBackOrderContext from the paramId and ctxId variables,
 * fills it with the filtered plans and their orders, and builds auto and manual write-back models.
 * It then negates each quantity and saves the changed orders once.
 */
package kd.mmc.mps.opplugin.prolineschedule;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.mmc.mps.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.mps.business.helper.prolineschedule.PlanWriteBackOrderContext;
import kd.mmc.mps.business.helper.prolineschedule.PlanWriteBackOrderHelper;
import kd.mmc.mps.common.model.PlanWriteBackOrderModel;

/**
 * 从工作台删除排产计划时，将删除计划的排产数量回写订单
 */
public class WorkBenchSchedulePlanDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		RefObject<Boolean> fromWorkBench = new RefObject<>();
		boolean preOption = getOption().tryGetVariableValue("fromWorkBench", fromWorkBench);
		// Only whether the variable exists is checked, not the value held in fromWorkBench.
		if (!preOption) {
			return;
		}

		// 获取属性字段
		Set<String> fieldSet = new HashSet<>(16);
		fieldSet.add("id");
		fieldSet.add("billno");
		fieldSet.add("scheduleline");
		fieldSet.add("sourceorderid");
		fieldSet.add("mergekey");
		fieldSet.add("scheduleqty");
		fieldSet.add("datasource");
		// Each merge dimension is mapped to its plan field; blank mappings are skipped so no empty
		// key is requested.
		List<String> mergeDimension = ManualScheduleHelper.getMergeDimension();
		for (String mergeField : mergeDimension) {
			String planField = ManualScheduleHelper.getPlanFieldByOrder(mergeField);
			if (StringUtils.isNotBlank(planField)) {
				fieldSet.add(planField);
			}
		}
		e.getFieldKeys().addAll(fieldSet);
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		RefObject<Boolean> fromWorkBench = new RefObject<>();
		boolean preOption = getOption().tryGetVariableValue("fromWorkBench", fromWorkBench);
		if (!preOption) {
			return;
		}
		Map<String, String> variables = getOption().getVariables();
		String paramIdStr = variables.get("paramId");
		String ctxIdStr = variables.get("ctxId");
		// Without both ids no context can be built, so nothing is written back; an id that is
		// present but not numeric makes Long.parseLong throw.
		if (StringUtils.isBlank(paramIdStr) || StringUtils.isBlank(ctxIdStr)) {
			return;
		}
		PlanWriteBackOrderContext context = new PlanWriteBackOrderContext(Long.parseLong(paramIdStr), Long.parseLong(ctxIdStr));
		context.setOperationKey(e.getOperationKey());
		// 按数据来源过滤排产计划
		DynamicObject[] schedulePlanArray = e.getDataEntities();
		DynamicObject[] filteredPlans = ManualScheduleHelper.filterSchedulePlanByDataSource(schedulePlanArray);
		// If the data source filter leaves no plans, the orders are left untouched.
		if (filteredPlans.length == 0) {
			return;
		}
		context.setPlanInfo(filteredPlans);
		// 获取订单信息
		context.setOrderInfo();
		// 组织计划回写订单的模型数据 自动、手工回写模型
		PlanWriteBackOrderHelper.addAutoPlanWriteBackModel(context);
		PlanWriteBackOrderHelper.addManualPlanWriteBackModel(context);
		// 将排产数量取反后回写
		for (PlanWriteBackOrderModel writeBackModel : context.getWriteBackModelList()) {
			// A plan that scheduled 40 is passed on as -40, so the subtracting write-back removes
			// the deleted plan's quantity from its order.
			writeBackModel.setScheduleQty(writeBackModel.getScheduleQty().negate());
			PlanWriteBackOrderHelper.scheduleQtySubtractWriteBack(context, writeBackModel);
		}
		// 回写订单
		context.saveChangeOrder();
	}

}
