/*
 * Asks for the entryentity product, maximum-range, type and product-type fields to be loaded for
 * the operation, then registers ProdMultxRuleSubmitValidator to check the mutual-exclusion groups.
 */
package kd.mmc.mps.opplugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class ProdMultxRuleSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("entryentity.objpronum");
        e.getFieldKeys().add("entryentity.objmaxrange");
        e.getFieldKeys().add("entryentity.objtype");
        e.getFieldKeys().add("entryentity.objprotype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ProdMultxRuleSubmitValidator());
    }
}
