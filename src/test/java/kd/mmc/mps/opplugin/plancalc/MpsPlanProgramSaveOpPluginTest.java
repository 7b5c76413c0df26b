/*
 * Runs the plancalc-planprogram job and checks that its bills save as two mps_planprogram records.
 * The job's bad bills, swapped into operate, each fail a required-field check, and none of them is
 * stored.
 */
package kd.mmc.mps.opplugin.plancalc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.mmc.mps.opplugin.JobRun;

class MpsPlanProgramSaveOpPluginTest {

    @Test
    void saveKeepsCompleteAndSwitchedOffPrograms() throws Exception {
        JobRun run = JobRun.run("plancalc-planprogram");
        assertTrue(run.success(), run.messages().toString());
        assertEquals(2, run.records("mps_planprogram").size());
    }

    @Test
    void refusesMissingSupplyPlansRccpPlanAndStrategy() throws Exception {
        ObjectNode in = JobRun.input("plancalc-planprogram");
        ((ObjectNode) in.get("operate")).set("bills", in.get("bad"));
        JobRun run = JobRun.run(in);
        // Four messages, in the order the checks report them, and no program record at all.
        assertEquals(Arrays.asList("请填写物料供应评估方案和评估业务方案。", "请选择粗能力分析方案。", "所选粗能力分析方案不存在，请重新选择。",
                "请选择需求分配策略。"), run.messages());
        assertEquals(0, run.records("mps_planprogram").size());
    }
}
