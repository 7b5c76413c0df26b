/*
 * Rejects a work center capability record whose entry rows have overlapping effective date ranges.
 * The begin and end dates of each row are collected in row order into a list of pairs, and the
 * whole list is passed to DateUtils.isOverlap. One error is attached per record, however many
 * pairs collide. Empty dates are passed through unchanged, so how they are handled depends on
 * isOverlap.
 */
package kd.mmc.mps.opplugin.capability;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.mps.mservice.capability.DateUtils;

/**
 * 工作中心产能分录的生效日期范围不允许重叠
 */
public class WorkCenterCapabilityDateRangeValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        // Declares the entry begin and end fields so that validate can read them from each row.
        Set<String> properties = super.preparePropertys();
        properties.add("entryentity.begin");
        properties.add("entryentity.end");
        return properties;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject wcCapability = dataEntity.getDataEntity();
            DynamicObjectCollection entryEntity = wcCapability.getDynamicObjectCollection("entryentity");
            // Sized to the row count because exactly one pair is added per row, including rows
            // whose dates are empty.
            List<Tuple<Date, Date>> dateRangeList = new ArrayList<>(entryEntity.size());
            for (DynamicObject row : entryEntity) {
                Date beginDate = row.getDate("begin");
                Date endDate = row.getDate("end");
                dateRangeList.add(Tuple.create(beginDate, endDate));
            }
            //判断有没有重叠的日期范围
            boolean overlap = DateUtils.isOverlap(dateRangeList);
            if (overlap) {

                this.addErrorMessage(dataEntity, ResManager.loadKDString("存在重叠的生效日期范围，请修改。", "WorkCenterCapabilityDateRangeValidator_0", "mmc-mps-opplugin", new Object[0]));
            }
        }
    }
}
