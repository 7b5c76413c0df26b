/*
 * Checks, before a status rule is published, that each bill names a source entity, a business
 * operation and an application that can be found. The checks run in a fixed order for each bill
 * and stop at the first failure, so a bill gets at most one error message. For the application
 * check, the app id is read from the source entity's metadata and bos_devportal_bizapp is queried
 * by number.
 */
package kd.mmc.mps.opplugin.orderpool.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 状态引擎规则签发校验
 *
 */
public class OrderStatusRulePublishValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject srcEntity = bill.getDynamicObject("srcentity");
            if(srcEntity == null){
                String errMsg = ResManager.loadKDString("请先填写源实体字段。", "OrderStatusRulePublishValidator_0",
                        "mmc-mps-opplugin");
                this.addMessage(dataEntity, errMsg, ErrorLevel.Error);
                // The later checks are skipped because they all need the source entity.
                continue;
            }
            String billOpNumbers = bill.getString("opernumber");
            String operateNameList = bill.getString("operationview");
            // Both the operation numbers and their display text must be filled.
            if(StringUtils.isBlank(billOpNumbers) || StringUtils.isBlank(operateNameList)){
                String errMsg = ResManager.loadKDString("请先填写业务操作字段。", "OrderStatusRulePublishValidator_1",
                        "mmc-mps-opplugin");
                this.addMessage(dataEntity, errMsg, ErrorLevel.Error);
                continue;
            }
            String entityNumber = srcEntity.getString("number");
            String appId = EntityMetadataCache.getDataEntityType(entityNumber).getAppId();
            // The app id from the metadata is matched against the number field of the app record,
            // not against its id.
            DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter[] {new QFilter("number","=", appId)});
            if(app == null) {
                String errMsg = ResManager.loadKDString("没找到实体应用。", "OrderStatusRulePublishValidator_2",
                        "mmc-mps-opplugin");
                this.addMessage(dataEntity, errMsg, ErrorLevel.Error);
                continue;

            }
        }
    }
}
