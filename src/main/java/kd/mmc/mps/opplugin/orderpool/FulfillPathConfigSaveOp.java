/*
 * Save operation that adds FulfillPathConfigSaveValidator to the checks and asks for the
 * supplyrate field of the configentity rows to be loaded with each bill.
 */
package kd.mmc.mps.opplugin.orderpool;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.mps.opplugin.orderpool.validate.FulfillPathConfigSaveValidator;

public class FulfillPathConfigSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Requested here so the field is among the loaded properties of the bills that the added
        // validator receives.
        e.getFieldKeys().add("configentity.supplyrate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FulfillPathConfigSaveValidator());
    }
}
