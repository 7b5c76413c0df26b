/*
 * Cancel-lock operation that loads billstatus and adds OrderPoolCancelLockValidator, which rejects
 * the operation when a bill has status E.
 */
package kd.mmc.mps.opplugin.orderpool;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 订单池主表操作插件。
 * <p>
 * 取消锁定时检查当前单据是否为已取消状态（billstatus=E），若是则提示「单据已取消」并阻止操作。
 */
public class OrderPoolCancelLockOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loaded so the validator can read each bill's status.
        e.getFieldKeys().add("billstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new OrderPoolCancelLockValidator());
    }
}
