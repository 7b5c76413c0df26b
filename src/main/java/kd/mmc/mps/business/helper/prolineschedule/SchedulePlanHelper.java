/*
 * Schedule plan helpers: the date validation setting, day truncation and unit conversion of the
 * scheduled quantity. Module-wide settings are the mps_param record without an org.
 */
package kd.mmc.mps.business.helper.prolineschedule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SchedulePlanHelper {

    /**
     * 排产日期校验类型（ScheduleDateValidateTypeEnum 的值），未设置时为 null
     */
    public static String getScheduleDateValidateType() {
        return getModuleParam("datevalidatetype");
    }

    /**
     * 日期的零点
     */
    public static Date getShortData(Date date) {
        // The calendar uses the JVM's default time zone, so the result is midnight in that zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 数量从源单位换算到目标单位：同一单位原样返回；否则按物料的（或不分物料的）单位换算关系
     * 目标数量 = 数量 * numerator / denominator，按目标单位的精度与舍入方式（1 四舍五入，2 舍去，3 进位）取舍。
     * 没有目标单位或没有换算关系时原样返回。
     */
    public static BigDecimal getDesQtyConv(long material, long srcUnit, BigDecimal qty, DynamicObject desUnit) {
        if (desUnit == null) {
            return qty;
        }
        long desUnitId = desUnit.getLong("id");
        // Matching units return the quantity unchanged, without a query.
        if (srcUnit == desUnitId) {
            return qty;
        }
        DynamicObject conv = null;
        // Only rows that convert from srcUnit to the target unit are read.
        for (DynamicObject row : QueryServiceHelper.query("bd_measureunitconv", "material, numerator, denominator",
                new QFilter[] {new QFilter("srcunit", "=", srcUnit), new QFilter("desunit", "=", desUnitId)})) {
            // A row for this material wins at once. A row for no material (0) is kept only as a
            // fallback, and a later one replaces an earlier one.
            if (row.getLong("material") == material) {
                conv = row;
                break;
            }
            if (row.getLong("material") == 0L) {
                conv = row;
            }
        }
        if (conv == null) {
            return qty;
        }
        String precisionAccount = desUnit.getString("precisionaccount");
        // Any rounding setting other than 2 or 3, including none, rounds half up.
        RoundingMode mode = "2".equals(precisionAccount) ? RoundingMode.DOWN
                : "3".equals(precisionAccount) ? RoundingMode.UP : RoundingMode.HALF_UP;
        // With quantity 10, numerator 1, denominator 3 and precision 2, half up gives 3.33 and up
        // gives 3.34.
        return qty.multiply(conv.getBigDecimal("numerator")).divide(conv.getBigDecimal("denominator"),
                desUnit.getInt("precision"), mode);
    }

    /**
     * 模块参数：mps_param 中不带组织的记录的字段值，没有时为 null
     */
    static String getModuleParam(String key) {
        // The first row with org 0 supplies the value. With no such row the result is null.
        for (DynamicObject row : QueryServiceHelper.query("mps_param", "org, " + key, new QFilter[0])) {
            if (row.getLong("org") == 0L) {
                return row.getString(key);
            }
        }
        return null;
    }
}
