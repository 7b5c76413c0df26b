/*
 * Before the operation runs, asks for the creation org, production org, production line, baseid,
 * and the m_entryentity product and priority fields to be loaded. It then registers
 * ProLineRuleDefSubmitValidator, which reads from the loaded entities.
 */
package kd.mmc.mps.opplugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class ProLineRuleDefSubmitOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("prodorg");
        e.getFieldKeys().add("prolinenum");
        e.getFieldKeys().add("baseid");
        e.getFieldKeys().add("m_entryentity.pronum");
        e.getFieldKeys().add("m_entryentity.prolineprio");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ProLineRuleDefSubmitValidator());
    }
}
