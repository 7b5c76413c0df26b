/*
 * Same two passes as on save, but run in beforeExecuteOperationTransaction on submit. Qualifying
 * plans copy their date field mark and date field into the default priority model, then each plan
 * publishes or unpublishes its auto-confirm schedule. Both helpers catch and log every exception,
 * so neither can stop the submit. The schedule fields are loaded so they are on the run plan
 * objects handed to AutoConfirmScheduleUtils.
 */
package kd.mmc.mps.opplugin.orderpool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.util.AutoConfirmScheduleUtils;

/**
 * 运行计划提交操作插件：
 * 1. 同步订单日期字段配置到默认优先级模型
 * 2. 根据运行计划的自动确认配置，发布/取消发布自动确认调度计划
 */
public class OrderPoolRunPlanSubmitOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(OrderPoolRunPlanSubmitOp.class);

    /** 默认优先级模型编码 */
    private static final String DEFAULT_PRIORITY_MODEL_NUMBER = "OrderPoolDefaultPriorityModel";
    /** 分录实体标识 */
    private static final String ENTRY_ENTITY_FIELD_FLAG = "entryentity";
    /** 字段标识字段 */
    private static final String FIELD_FLAG = "entryentity.fieldflag";
    /** 字段名称字段 */
    private static final String FIELD_NAME = "entryentity.fieldname";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("prioritymode");
        e.getFieldKeys().add("datefieldmark");
        e.getFieldKeys().add("daterfield");
        // 自动确认调度计划配置字段
        e.getFieldKeys().add("autoconfirmafterpromise");
        e.getFieldKeys().add("autoconfirmcycletime");
        e.getFieldKeys().add("autoconfirmjobid");
        e.getFieldKeys().add("autoconfirmplanid");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 同步日期字段到优先级模型
        for (DynamicObject runPlan : e.getDataEntities()) {
            String priorityMode = runPlan.getString("prioritymode");
            // 仅在优先级模式为 1 时同步
            if ("1".equals(priorityMode)) {
                String dateFieldMark = runPlan.getString("datefieldmark");
                String dateField = runPlan.getString("daterfield");
                if (dateFieldMark != null && !dateFieldMark.isEmpty()) {
                    // Every qualifying plan writes the same model, so with several plans in one
                    // submit the last one processed wins.
                    syncToPriorityModel(dateFieldMark, dateField);
                }
            }
        }

        // 处理自动确认调度计划的发布/取消逻辑
        for (DynamicObject runPlan : e.getDataEntities()) {
            handleAutoConfirmSchedule(runPlan);
        }
    }

    /**
     * 同步日期字段配置到默认优先级模型
     */
    private void syncToPriorityModel(String dateFieldMark, String dateField) {
        try {
            QFilter numberFilter = new QFilter("number", "=", DEFAULT_PRIORITY_MODEL_NUMBER);
            DynamicObject priorityModel = BusinessDataServiceHelper.loadSingle(
                    "msplan_priority_model",
                    "id,number,dbfieldval,entryentity,entryentity.fieldflag,entryentity.fieldname",
                    new QFilter[]{numberFilter});
            // No model with that number means nothing is synced, and the submit goes on.
            if (priorityModel == null) {
                return;
            }

            DynamicObjectCollection entryEntities = priorityModel.getDynamicObjectCollection(ENTRY_ENTITY_FIELD_FLAG);
            // The header gets the mark, and only the first entry row gets both the mark and the
            // field name. With no rows, only dbfieldval changes.
            priorityModel.set("dbfieldval", dateFieldMark);

            if (entryEntities != null && !entryEntities.isEmpty()) {
                DynamicObject firstEntry = entryEntities.get(0);
                firstEntry.set("fieldflag", dateFieldMark);
                firstEntry.set("fieldname", dateField);
            }

            SaveServiceHelper.update(new DynamicObject[]{priorityModel});
        } catch (Exception ex) {
            log.error("同步订单日期字段到优先级模型失败", ex);
        }
    }

    /**
     * 处理自动确认调度计划的发布/取消逻辑
     * - autoconfirmafterpromise=true: 发布调度计划
     * - autoconfirmafterpromise=false: 取消发布调度计划
     */
    private void handleAutoConfirmSchedule(DynamicObject runPlan) {
        try {
            boolean autoConfirm = runPlan.getBoolean("autoconfirmafterpromise");
            if (autoConfirm) {
                AutoConfirmScheduleUtils.publishAutoConfirmSchedule(runPlan);
            } else {
                // Only this branch saves the run plan again, and it does so before the submit's
                // transaction; publishing writes nothing back here.
                AutoConfirmScheduleUtils.unPublishAutoConfirmSchedule(runPlan);
                // 取消发布后保存运行计划
                SaveServiceHelper.update(new DynamicObject[]{runPlan});
            }
        } catch (Exception ex) {
            log.error("处理自动确认调度计划失败", ex);
        }
    }
}
