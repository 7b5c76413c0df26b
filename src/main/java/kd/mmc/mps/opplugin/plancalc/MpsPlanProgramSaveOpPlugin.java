/*
 * Prepares the save operation of a plan program. It loads the supply assessment and rccp fields
 * and attaches MpsPlanProgramSaveValidator to check them.
 */
package kd.mmc.mps.opplugin.plancalc;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @Description 计划方案保存操作插件
 */
public class MpsPlanProgramSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields not listed here may be missing from the loaded data, so every field the validator
        // reads must be added.
        e.getFieldKeys().add("issupply_assessment");
        e.getFieldKeys().add("supply_assplan");
        e.getFieldKeys().add("supply_assbiz");
        e.getFieldKeys().add("isrccp_analysis");
        e.getFieldKeys().add("rccp_plan");
        e.getFieldKeys().add("rccp_planid");
        e.getFieldKeys().add("rccp_reqassstrategy");
        e.getFieldKeys().add("isrccp_alter");
        e.getFieldKeys().add("isrccp_reqoffsetday");
        e.getFieldKeys().add("isrccp_adjustdate");
        e.getFieldKeys().add("rccp_reqpriority");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MpsPlanProgramSaveValidator ());

    }
}
