/*
 * Enables scene custom configs 11, 12 and 13 from the scene-customcfg-enable job, then runs its
 * bad bills. Only one default config may be enabled per app, and only one personal config per app
 * and owner. Each rule is checked within the batch, reported twice, and against a stored enabled
 * config, reported as C1, N1 and C2, N2. Five records stay stored.
 */
package kd.mmc.mps.opplugin.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.mmc.mps.opplugin.JobRun;

class SceneCustomCfgEnableValidatorTest {

    @Test
    void enablesDefaultOfOtherAppAndPersonalOfOtherAppOrOwner() throws Exception {
        JobRun run = JobRun.run("scene-customcfg-enable");
        assertTrue(run.success(), run.messages().toString());
        for (long id : new long[] {11, 12, 13}) {
            assertEquals("1", run.record("mps_scenecustomcfg", id).getString("enable"));
        }
    }

    @Test
    void refusesSecondDefaultPerAppAndSecondPersonalPerAppAndOwner() throws Exception {
        ObjectNode in = JobRun.input("scene-customcfg-enable");
        ((ObjectNode) in.get("operate")).set("bills", in.get("bad"));
        JobRun run = JobRun.run(in);
        String app = "同一个“适用应用”只可启用一个默认配置。";
        String owner = "同一个“适用应用”、同一个“拥有者”，只可启用一个配置。";
        assertEquals(Arrays.asList(app, app, "存在相同“适用应用”的已启用默认配置（编码：C1，名称：N1）。", owner, owner,
                "存在相同“适用应用”、相同“拥有者”的已启用配置（编码：C2，名称：N2）。"), run.messages());
        assertEquals(5, run.records("mps_scenecustomcfg").size());
    }
}
