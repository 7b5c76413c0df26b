/*
 * Date range checks of the capability plug-ins.
 */
package kd.mmc.mps.mservice.capability;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.mmc.mps.business.helper.prolineschedule.SchedulePlanHelper;

public class DateUtils {

    /**
     * 任意两个日期范围（按天，含首尾）有交集时返回 true；开始或结束日期为空表示不限。
     */
    public static boolean isOverlap(List<Tuple<Date, Date>> ranges) {
        // Every pair is compared once, and the first overlapping pair ends the search.
        for (int i = 0; i < ranges.size(); i++) {
            for (int j = i + 1; j < ranges.size(); j++) {
                Tuple<Date, Date> a = ranges.get(i);
                Tuple<Date, Date> b = ranges.get(j);
                // Both ends are cut to midnight, so the bounds are inclusive days: ranges 1 to 5
                // and 5 to 9 overlap on day 5. An empty start becomes the smallest value and an
                // empty end the largest.
                if (day(a.item1, Long.MIN_VALUE) <= day(b.item2, Long.MAX_VALUE)
                        && day(b.item1, Long.MIN_VALUE) <= day(a.item2, Long.MAX_VALUE)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static long day(Date date, long empty) {
        return date == null ? empty : SchedulePlanHelper.getShortData(date).getTime();
    }
}
