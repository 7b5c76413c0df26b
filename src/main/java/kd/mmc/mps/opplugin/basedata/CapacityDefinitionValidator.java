/*
 * Checks, on save or submit, that rows of entryentity sharing the same group id have no
 * overlapping startdate–enddate periods. Every pair of rows is compared once, and each overlapping
 * pair adds one error that names both rows' seq values.
 */
package kd.mmc.mps.opplugin.basedata;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 生产能力定义校验器
 */
public class CapacityDefinitionValidator extends AbstractValidator {

    @Override
    public void validate() {
        String opKey = getOperateKey();
        if ("save".equals(opKey) || "submit".equals(opKey)) {
            ExtendedDataEntity[] dataEntitys = getDataEntities();
            for (ExtendedDataEntity data : dataEntitys) {
                checkData(data);
            }
        }
    }

    private void checkData(ExtendedDataEntity data) {
        DynamicObject obj = data.getDataEntity();
        DynamicObjectCollection col = obj.getDynamicObjectCollection("entryentity");
        // The outer loop stops one short of the end because the inner loop starts at i + 1, so
        // each unordered pair is compared exactly once. A collection with zero or one row runs no
        // comparisons.
        for (int i = 0; i < col.size() - 1; i++) {
            DynamicObject entry = col.get(i);
            Date beginDate =  entry.getDate("startdate");
            Date endDate =  entry.getDate("enddate");
            for (int j = i + 1; j < col.size(); j++) {
                DynamicObject targetEtnry = col.get(j);
                Date targetBeginDate =  targetEtnry.getDate("startdate");
                Date targetEndDate =  targetEtnry.getDate("enddate");

                Long group = entry.getLong("group.id");
                Long targetGroup = targetEtnry.getLong("group.id");
                // Rows in different groups never conflict, however their dates relate.
                if (group.longValue() != targetGroup.longValue()) {
                    continue;
                }
                // The three branches cover every overlap, with both ends counted inclusively: this
                // row starts inside the target, this row ends inside the target, or this row
                // encloses the target. Example: 1–10 against 5–20 fails the first test but hits
                // the second, because 10 lies in 5..20. Two periods that only touch, such as an
                // end of 10 and a start of 10, also count as overlapping.
                if (beginDate.compareTo(targetBeginDate) >= 0 && beginDate.compareTo(targetEndDate) <= 0) {
                    this.addErrorMessage(data, String.format(ResManager.loadKDString("第%1$s行分录与第%2$s行分录生效期间重叠。", "CapacityDefinitionValidator_0", "mmc-mps-opplugin", new Object[0]),entry.getInt("seq"),targetEtnry.getInt("seq")));
                } else if (endDate.compareTo(targetBeginDate) >= 0 && endDate.compareTo(targetEndDate) <= 0) {
                    this.addErrorMessage(data, String.format(ResManager.loadKDString("第%1$s行分录与第%2$s行分录生效期间重叠。", "CapacityDefinitionValidator_0", "mmc-mps-opplugin", new Object[0]),entry.getInt("seq"),targetEtnry.getInt("seq")));
                } else if (beginDate.compareTo(targetBeginDate) <= 0 && endDate.compareTo(targetEndDate) >= 0) {
                    this.addErrorMessage(data, String.format(ResManager.loadKDString("第%1$s行分录与第%2$s行分录生效期间重叠。", "CapacityDefinitionValidator_0", "mmc-mps-opplugin", new Object[0]),entry.getInt("seq"),targetEtnry.getInt("seq")));
                }
            }
        }
    }
}
