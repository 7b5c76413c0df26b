/*
 * Rejects saving a material capability record when another record of the same entity already has
 * the same project and the global control strategy value. For each entity being validated, one
 * existence query is run that excludes the record's own id. Any match adds a single error message
 * to that entity.
 */
package kd.mmc.mps.opplugin.capability;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料产能的校验器
 */
public class MaterialCapabilityValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        // Adds project and ctrlstrategy to the base property set so that both are loaded before
        // validate reads them.
        Set<String> properties = super.preparePropertys();
        properties.add("project");
        properties.add("ctrlstrategy");
        return properties;
    }

    @Override
    public void validate()
    {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            //所选项目号已存在全局共享的产能数据时，不允许保存
            boolean existPublicProjectData = isExistPublicProjectData(dataEntity);
            if (existPublicProjectData) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("所选项目号已经存在全局共享产能数据，请勿重复创建。", "MaterialCapabilityValidator_0", "mmc-mps-opplugin", new Object[0]));
            }

        }
    }

    /**
     * 判断同一项目号下是否已存在其他控制策略为全局共享（ctrlstrategy = 5）的产能数据
     */
    private boolean isExistPublicProjectData(ExtendedDataEntity dataEntity){

        // The filter compares project by its primary key, so the project reference must be filled
        // before this check runs.
        Object project = dataEntity.getDataEntity().getDynamicObject("project").getPkValue();

        Object pkValue = dataEntity.getDataEntity().getPkValue();
        // Excluding the record's own id means only other records count as duplicates, so re-saving
        // the record that already holds the strategy passes.
        QFilter filter = new QFilter("id", "!=", pkValue);
        filter.and("project", "=", project);
        filter.and("ctrlstrategy", "=", "5");
        // The query targets this validator's own entityKey, so only records of the same form are
        // counted.
        return QueryServiceHelper.exists(this.entityKey, filter.toArray());

    }
}
