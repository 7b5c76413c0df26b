/*
 * Checks a plan program on save in two independent steps, the supply assessment and the rccp
 * analysis. Each step runs only when its switch field is true. Each step adds its own errors, so
 * one bill can get several messages.
 */
package kd.mmc.mps.opplugin.plancalc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MpsPlanProgramSaveValidator extends AbstractValidator {
    /**
     * Entity queried to confirm that the chosen plan id still exists.
     */
    private static final String RCCP_EVAPLAN_ENTITY = "rccp_evaplan";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity data : dataEntities) {
            // 1.校验物料供应评估
            this.checkSupplyAssessment(data);
            // 2.校验粗能力分析
            this.checkRccpAnalysis(data);
        }
    }

    /**
     * 校验物料供应评估
     */
    private void checkSupplyAssessment(ExtendedDataEntity data) {
        DynamicObject obj = data.getDataEntity ();

        boolean isSupplyAssessment = obj.getBoolean("issupply_assessment");
        if (!isSupplyAssessment) {
            return;
        }

        DynamicObject supplyAssplan = obj.getDynamicObject("supply_assplan");
        DynamicObject supplyAssbiz = obj.getDynamicObject("supply_assbiz");
        // One message covers both fields, whichever of them is empty.
        if (supplyAssplan == null || supplyAssbiz == null) {
            this.addErrorMessage(data, ResManager.loadKDString("请填写物料供应评估方案和评估业务方案。", "MpsPlanProgramSaveValidator_0", "mmc-mps-opplugin"));
        }


    }

    /**
     * 校验粗能力分析
     */
    private void checkRccpAnalysis(ExtendedDataEntity data) {
        DynamicObject obj = data.getDataEntity();
        boolean isRccpAnalysis = obj.getBoolean("isrccp_analysis");
        if (!isRccpAnalysis) {
            return;
        }

        // 1.粗能力分析方案必填
        Long rccpPlanId = obj.getLong("rccp_planid");
        // A zero id is treated as unset, the same as null.
        if (rccpPlanId == null || rccpPlanId == 0) {
            this.addErrorMessage(data, ResManager.loadKDString("请选择粗能力分析方案。", "MpsPlanProgramSaveValidator_1", "mmc-mps-opplugin"));
        } else {
            // 存在性判断
            QFilter qFilter = new QFilter("id", "=", rccpPlanId);
            // Only the id is selected because the query just tests existence. A missing record
            // adds an error but does not stop the strategy check.
            DynamicObject rccpPlan = QueryServiceHelper.queryOne(RCCP_EVAPLAN_ENTITY, "id", qFilter.toArray());
            if (rccpPlan == null) {
                this.addErrorMessage(data, ResManager.loadKDString("所选粗能力分析方案不存在，请重新选择。", "MpsPlanProgramSaveValidator_2", "mmc-mps-opplugin"));
            }

            // 2.需求分配策略必填
            String rccpReqassstrategy = obj.getString("rccp_reqassstrategy");
            if (rccpReqassstrategy == null || rccpReqassstrategy.isEmpty()) {
                this.addErrorMessage(data, ResManager.loadKDString("请选择需求分配策略。", "MpsPlanProgramSaveValidator_3", "mmc-mps-opplugin"));
            }
        }

    }

}
