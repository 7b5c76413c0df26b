/*
 * Blocks saving an unscheduled order when the assigned quantities on its entry rows add up to more
 * than its header order quantity. onPreparePropertys loads billno, orderqty and assaginedqty so
 * the validator added in onAddValidators can read them. The validator checks each entity on its
 * own and adds an error that names the bill number.
 */
package kd.mmc.mps.opplugin.prolineschedule;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class UnScheduleOrderSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("billno");// 单据编码
		e.getFieldKeys().add("orderqty");// 订单数量
		e.getFieldKeys().add("assaginedqty");// 分配数量
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new UnScheduleOrderValidator());
	}

	private class UnScheduleOrderValidator extends AbstractValidator {
		public void validate() {
			ExtendedDataEntity[] dataEntities = getDataEntities();
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject obj = dataEntity.getDataEntity();
				String billno = obj.getString("billno");
				BigDecimal orderqty = obj.getBigDecimal("orderqty");
				DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
				BigDecimal sum = new BigDecimal(0);
				for (DynamicObject row : entryentity) {
					BigDecimal assaginedqty = row.getBigDecimal("assaginedqty");// 分配数量
					// A row with no assigned quantity counts as zero, so a blank row never blocks
					// the save.
					assaginedqty = assaginedqty == null ? BigDecimal.ZERO : assaginedqty;
					sum = sum.add(assaginedqty);
				}
				// Only a total strictly above the order quantity fails: rows of 30 and 70 against
				// 100 pass, while 30 and 80 (110) fail.
				if (sum.compareTo(orderqty) > 0) {
					addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编码：%s,分配数量总和不能大于订单数量。", "UnScheduleOrderSaveOp_0", "mmc-mps-opplugin", new Object[0]), billno));
				}
			}
		}
	}

}
