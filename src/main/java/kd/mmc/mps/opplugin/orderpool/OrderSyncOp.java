/*
 * Once the operation transaction ends, builds an OrderManager via its builder after calling
 * receiveOrders("OrderReceiver", null). The operation's data entities are not read, so the same
 * call runs whatever records were selected.
 */
package kd.mmc.mps.opplugin.orderpool;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mps.mservice.orderpool.OrderManager;

public class OrderSyncOp extends AbstractOperationServicePlugIn {
	private static final Log log = LogFactory.getLog(OrderSyncOp.class);

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		new OrderManager.OrderManagerBuilder()
				.receiveOrders("OrderReceiver",null).build();
	}
}
