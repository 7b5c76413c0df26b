/*
 * Registers StatusRuleSaveValidator so that each bill is checked by it during the operation.
 */
package kd.mmc.mps.opplugin.orderpool;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.mps.opplugin.orderpool.validate.StatusRuleSaveValidator;

public class StatusRuleSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Adds no fields to those the operation loads.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // Added after the base class's validators.
        e.addValidator(new StatusRuleSaveValidator());
    }

}
