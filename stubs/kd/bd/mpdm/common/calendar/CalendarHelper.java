/*
 * Stand-in of the master data module's calendar helper, for running the module outside the host.
 * It reads the store: a work centre (mpdm_workcentre) names its production calendar in its
 * calendar field; a calendar (mpdm_calendar) lists its dates in entryentity rows, each with date
 * and workday (true for a working day).
 */
package kd.bd.mpdm.common.calendar;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class CalendarHelper {

    /** The production calendar id of a work centre, or null when it has none. */
    public static Long getProductCalendarIdByWorkCenterId(Long workCenterId) {
        DynamicObject workCenter = Store.findById("mpdm_workcentre", workCenterId);
        if (workCenter == null || workCenter.getLong("calendar_id") == 0) {
            return null;
        }
        return workCenter.getLong("calendar_id");
    }

    /**
     * The working date offset working days from date on the calendar: offset 0 gives the first
     * working day on or after the day of date, a negative offset counts back from the day before
     * it; days count whole, whatever the time of date. Null when the calendar holds no such day.
     */
    public static Date getRecentlyWorkDate(Long workCenterId, String dateType, String calendarType, Long calendarId,
            Date date, int offset) {
        DynamicObject calendar = Store.findById("mpdm_calendar", calendarId);
        if (calendar == null || date == null) {
            return null;
        }
        List<Date> workDays = new ArrayList<>();
        for (DynamicObject row : calendar.getDynamicObjectCollection("entryentity")) {
            if (row.getBoolean("workday") && row.getDate("date") != null) {
                workDays.add(row.getDate("date"));
            }
        }
        workDays.sort(null);
        List<Date> candidates = new ArrayList<>();
        Date start = Date.from(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
                .atStartOfDay(ZoneId.systemDefault()).toInstant());
        for (Date day : workDays) {
            if (offset >= 0 ? !day.before(start) : day.before(start)) {
                candidates.add(day);
            }
        }
        int index = offset >= 0 ? offset : candidates.size() + offset;
        return index >= 0 && index < candidates.size() ? candidates.get(index) : null;
    }
}
