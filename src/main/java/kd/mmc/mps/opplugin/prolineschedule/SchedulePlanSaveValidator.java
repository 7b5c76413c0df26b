/*
 * Checks each schedule plan's date against today, following the date validation type returned by
 * SchedulePlanHelper. The CANBEFORE type skips the check entirely. Under any other type, a plan
 * dated before today gets an error under FORCE, which blocks its save, or an Info-level message
 * otherwise. Both dates pass through SchedulePlanHelper.getShortData before the comparison.
 */
package kd.mmc.mps.opplugin.prolineschedule;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mmc.mps.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.mps.common.enums.ScheduleDateValidateTypeEnum;

/**
 * @Description 排产计划校验器
 */
public class SchedulePlanSaveValidator extends AbstractValidator {
    @Override
    public void validate()
    {
        // 获取排产日期校验类型，允许早于当前日期时不校验
       String scheduleDateValidateType = SchedulePlanHelper.getScheduleDateValidateType();
       // Returns before any entity is examined, so no message is produced under this type.
       if(StringUtils.equals(scheduleDateValidateType, ScheduleDateValidateTypeEnum.CANBEFORE.getValue())){
           return;
       }

       // 获取当前时间
        Date currDate = SchedulePlanHelper.getShortData(new Date());
        ExtendedDataEntity[] entities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : entities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Date scheduleDate = dataEntity.getDate("scheduledate");
            scheduleDate = SchedulePlanHelper.getShortData(scheduleDate);
            // A message is raised only when today is strictly later than the schedule date; an
            // equal date passes.
            if( currDate.compareTo(scheduleDate)>0){
                String msg = ResManager.loadKDString("\u6392\u4ea7\u65e5\u671f\u9700\u8981\u665a\u4e8e\u6216\u7b49\u4e8e\u5f53\u524d\u65f6\u95f4\u3002","SchedulePlanSaveValidator_0", "mmc-mps-opplugin");
                // 阻止保存
                if(StringUtils.equals(scheduleDateValidateType, ScheduleDateValidateTypeEnum.FORCE.getValue())){
                    this.addErrorMessage(extendedDataEntity, msg);
                }else {
                    // 提示
                    this.addMessage(extendedDataEntity, msg, ErrorLevel.Info);
                }
            }
        }
    }
}
