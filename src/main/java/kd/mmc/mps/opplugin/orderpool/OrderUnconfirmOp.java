/*
 * For the unconfirm operation, loads billstatus with each record, then after the operation
 * transaction sets it to "C" on every entity and writes all of them back in one update call.
 */
package kd.mmc.mps.opplugin.orderpool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 反确认
 */
public class OrderUnconfirmOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billstatus");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            dataEntity.set("billstatus", "C");
        }
        // A single batch update writes the changed status for every entity once the loop has set
        // them all.
        SaveServiceHelper.update(e.getDataEntities());
    }
}
