/*
 * Runs the basedata-prodquota job through JobRun and judges each production quota save by the
 * messages it returns and by how many mps_prodquota records are left. Each test takes the job's
 * input tree and edits it with Jackson calls before running it again. One test removes the scene
 * type's datadimension, one swaps the job's bad bills into operate, and one changes a supply rate.
 * The expected counts therefore depend on the job's own data.
 */
package kd.mmc.mps.opplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.mmc.mps.opplugin.JobRun;

class ProdQuotaUniqueValidatorPluginTest {

    @Test
    void saveKeepsQuotasMatchingOnlyDisabledOrSavedRecordsOrItself() throws Exception {
        JobRun run = JobRun.run("basedata-prodquota");
        assertTrue(run.success(), run.messages().toString());
        // Six records after the unchanged run; the second run below must leave the same six, so
        // the missing dimension changes nothing that is stored.
        assertEquals(6, run.records("mps_prodquota").size());

        // a scene type without a dimension skips the condition check; the supply checks still run
        ObjectNode in = JobRun.input("basedata-prodquota");
        ((ObjectNode) in.at("/operate/bills/0/scenetype")).remove("datadimension");
        run = JobRun.run(in);
        assertTrue(run.success(), run.messages().toString());
        assertEquals(6, run.records("mps_prodquota").size());
    }

    @Test
    void refusesRepeatedConditionInBatchAndStoreAndRepeatedSupplyOrg() throws Exception {
        ObjectNode in = JobRun.input("basedata-prodquota");
        ((ObjectNode) in.get("operate")).set("bills", in.get("bad"));
        JobRun run = JobRun.run(in);
        String dup = "相同场景类型中条件维度值完全相同的数据不能重复";
        // Two identical condition messages come first, then the supply organisation message; the
        // refused bills leave five records instead of six.
        assertEquals(Arrays.asList(dup, dup, "条件维度值完全相同的结果维度值不能重复,供应组织已存在"), run.messages());
        assertEquals(5, run.records("mps_prodquota").size());
    }

    @Test
    void refusesSupplyRateTotalOtherThan100() throws Exception {
        ObjectNode in = JobRun.input("basedata-prodquota");
        ((ObjectNode) in.at("/operate/bills/0/mps_prodquota_entry/1")).put("supplyrate", 30);
        ((ArrayNode) in.at("/operate/bills")).remove(1);
        JobRun run = JobRun.run(in);
        assertFalse(run.success());
        // With entry 1 set to 30 and the second bill dropped, bill 0's rates add up to 90 rather
        // than 100, so the save fails with that total and leaves four records.
        assertEquals(Collections.singletonList("同一条件下供应比例之和必须为100%,当前合计为90%"), run.messages());
        assertEquals(4, run.records("mps_prodquota").size());
    }
}
