/*
 * Confirm operation that sets every bill in the operation to status D once the operation's
 * transaction ends, and writes the change back with one batch update.
 */
package kd.mmc.mps.opplugin.orderpool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrderConfirmOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // billstatus must be loaded on each bill so it can be set and saved again below.
        e.getFieldKeys().add("billstatus");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            dataEntity.set("billstatus", "D");
        }
        // All bills are changed in memory first and then written in one update call.
        SaveServiceHelper.update(e.getDataEntities());
    }
}
