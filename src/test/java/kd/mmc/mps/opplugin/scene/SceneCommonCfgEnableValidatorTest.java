/*
 * Enables common scene configs from the scene-commoncfg job: configs 2 and 3 are enabled together.
 * The job's bad bills are refused either because two of them share a form in the same batch or
 * because one meets a config already enabled for that form, reported as C1, N1.
 */
package kd.mmc.mps.opplugin.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.mmc.mps.opplugin.JobRun;

class SceneCommonCfgEnableValidatorTest {

    @Test
    void enablesOneConfigPerForm() throws Exception {
        JobRun run = JobRun.run("scene-commoncfg");
        assertTrue(run.success(), run.messages().toString());
        assertEquals("1", run.record("mps_scenecommoncfg", 2).getString("enable"));
        assertEquals("1", run.record("mps_scenecommoncfg", 3).getString("enable"));
    }

    @Test
    void refusesTwoForOneFormAndOneBesideAnEnabledConfig() throws Exception {
        ObjectNode in = JobRun.input("scene-commoncfg");
        ((ObjectNode) in.get("operate")).set("bills", in.get("bad"));
        JobRun run = JobRun.run(in);
        String form = "同一个“适用单据”只可启用一个配置。";
        // The batch message appears twice before the clash with the stored config, and the record
        // count stays at three.
        assertEquals(Arrays.asList(form, form, "存在相同“适用单据”的已启用配置（编码：C1，名称：N1）。"), run.messages());
        assertEquals(3, run.records("mps_scenecommoncfg").size());
    }
}
