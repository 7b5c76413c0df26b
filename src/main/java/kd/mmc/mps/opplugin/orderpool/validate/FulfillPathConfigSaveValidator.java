/*
 * Rejects a save when the supplyrate values of a bill's configentity rows do not add up to exactly
 * one. validate walks every data entity, sums the rates of its rows and adds one error message for
 * each bill whose total is off. A bill with no rows is not checked.
 */
package kd.mmc.mps.opplugin.orderpool.validate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.CollectionUtils;

/**
 * 需求满足策略校验
 *
 */
public class FulfillPathConfigSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataObject = dataEntity.getDataEntity();
            DynamicObjectCollection entrys = dataObject.getDynamicObjectCollection("configentity");
            if(CollectionUtils.isNotEmpty(entrys)){
                // Starts from zero and adds each row's rate, so rates of 0.3 and 0.7 give 1.0.
                BigDecimal rates = entrys.stream().map(entry -> entry.getBigDecimal("supplyrate")).
                        reduce(BigDecimal.ZERO, BigDecimal::add);
                // compareTo ignores scale, so a total of 1.00 passes.
                if(rates.compareTo(BigDecimal.ONE) != 0){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("详细设置供应比例之和不等于1。","FulfillPathConfigSaveValidator_1",
                            "mmc-mps-opplugin"));
                }
            }
        }
    }
}
