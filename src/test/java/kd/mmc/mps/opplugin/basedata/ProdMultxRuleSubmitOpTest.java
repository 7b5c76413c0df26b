/*
 * Runs the basedata-prodmultxrule job. The default bills, each group of two rows with one
 * constraint range, submit as two records at status "B". The "bad" bills give one message per
 * group, in group order.
 */
package kd.mmc.mps.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.mmc.mps.opplugin.JobRun;

class ProdMultxRuleSubmitOpTest {

    @Test
    void submitKeepsGroupsOfTwoWithOneRange() throws Exception {
        JobRun run = JobRun.run("basedata-prodmultxrule");
        assertTrue(run.success(), run.messages().toString());
        assertEquals(2, run.records("mps_prodmultxrule").size());
        assertEquals("B", run.records("mps_prodmultxrule").get(0).getString("status"));
    }

    @Test
    void refusesMixedRangeRepeatedProductAndSingleRowGroup() throws Exception {
        ObjectNode in = JobRun.input("basedata-prodmultxrule");
        ((ObjectNode) in.get("operate")).set("bills", in.get("bad"));
        JobRun run = JobRun.run(in);
        // Group A has mixed constraint ranges, group B repeats a product, and group C has a single
        // row. The exact list fixes the order A, B, C.
        assertEquals(Arrays.asList("互斥分组“A”对应的互斥约束范围必须一致。", "互斥分组“B”中存在相同的产品。",
                "互斥分组“C”中至少需要存在两条数据。"), run.messages());
    }
}
