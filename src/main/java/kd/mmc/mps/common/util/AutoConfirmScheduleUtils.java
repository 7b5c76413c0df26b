/*
 * Publishes and unpublishes the auto-confirm schedule of an order pool run plan in the host's
 * scheduler: one sch_job per run plan (number mps_autoconfirm_<run plan id>, the run plan id in
 * its params) and one sch_schedule of that job carrying the run plan's autoconfirmcycletime and
 * the enable flag. The ids of both are kept on the run plan (autoconfirmjobid, autoconfirmplanid).
 */
package kd.mmc.mps.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AutoConfirmScheduleUtils {

    private static final String JOB_ENTITY = "sch_job";
    private static final String SCHEDULE_ENTITY = "sch_schedule";
    private static final String JOB_NUMBER_PREFIX = "mps_autoconfirm_";

    /**
     * 发布（新建或重新启用）运行计划的自动确认调度计划，并把作业与调度计划的 id 记在运行计划上。
     * 调度作业、调度计划及 id 有变化的运行计划在此保存。
     */
    public static void publishAutoConfirmSchedule(DynamicObject runPlan) {
        long runPlanId = runPlan.getLong("id");
        DynamicObject job = loadJob(runPlan);
        if (job == null) {
            job = BusinessDataServiceHelper.newDynamicObject(JOB_ENTITY);
            job.set("number", JOB_NUMBER_PREFIX + runPlanId);
            job.set("name", JOB_NUMBER_PREFIX + runPlanId);
            job.set("params", "{\"runplanid\":" + runPlanId + "}");
            SaveServiceHelper.save(new DynamicObject[]{job});
        }
        DynamicObject schedule = loadSchedule(job);
        if (schedule == null) {
            schedule = BusinessDataServiceHelper.newDynamicObject(SCHEDULE_ENTITY);
            schedule.set("number", job.getString("number"));
            schedule.set("name", job.getString("name"));
            schedule.set("job", job.getPkValue());
        }
        schedule.set("cycletime", runPlan.get("autoconfirmcycletime"));
        schedule.set("enable", Boolean.TRUE);
        SaveServiceHelper.save(new DynamicObject[]{schedule});

        long jobId = job.getLong("id");
        long scheduleId = schedule.getLong("id");
        if (runPlan.getLong("autoconfirmjobid") != jobId || runPlan.getLong("autoconfirmplanid") != scheduleId) {
            runPlan.set("autoconfirmjobid", jobId);
            runPlan.set("autoconfirmplanid", scheduleId);
            SaveServiceHelper.update(new DynamicObject[]{runPlan});
        }
    }

    /**
     * 取消发布：禁用运行计划的自动确认调度计划，并清空运行计划上的作业与调度计划 id（运行计划由调用方保存）。
     */
    public static void unPublishAutoConfirmSchedule(DynamicObject runPlan) {
        DynamicObject job = loadJob(runPlan);
        DynamicObject schedule = job == null ? null : loadSchedule(job);
        if (schedule != null) {
            schedule.set("enable", Boolean.FALSE);
            SaveServiceHelper.save(new DynamicObject[]{schedule});
        }
        runPlan.set("autoconfirmjobid", 0L);
        runPlan.set("autoconfirmplanid", 0L);
    }

    /** 运行计划的自动确认作业，按作业编码查找（运行计划上的 id 取消发布后已清空） */
    private static DynamicObject loadJob(DynamicObject runPlan) {
        return BusinessDataServiceHelper.loadSingle(JOB_ENTITY, "id,number,name,params",
                new QFilter[]{new QFilter("number", "=", JOB_NUMBER_PREFIX + runPlan.getLong("id"))});
    }

    private static DynamicObject loadSchedule(DynamicObject job) {
        return BusinessDataServiceHelper.loadSingle(SCHEDULE_ENTITY, "id,number,name,job,cycletime,enable",
                new QFilter[]{new QFilter("job", "=", job.getPkValue())});
    }
}
