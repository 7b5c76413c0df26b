/*
 * Runs the basedata-productionrules job. Bills with limits at their bounds and ratios summing to
 * 100 save as two mps_productionrules records. The "bad" bills, submitted instead, must give eight
 * messages in a fixed order.
 */
package kd.mmc.mps.opplugin.basedata.mainproductplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.mmc.mps.opplugin.JobRun;

class ProductIonRulesSaveValidatorTest {

    @Test
    void saveKeepsLimitsAtBoundsAndRatiosSummingTo100() throws Exception {
        JobRun run = JobRun.run("basedata-productionrules");
        assertTrue(run.success(), run.messages().toString());
        assertEquals(2, run.records("mps_productionrules").size());
    }

    @Test
    void submitRefusesMissingEntryLimitsRepeatedGroupsAndRatioOver100() throws Exception {
        ObjectNode in = JobRun.input("basedata-productionrules");
        ObjectNode op = (ObjectNode) in.get("operate");
        op.set("bills", in.get("bad"));
        op.put("operation", "submit");
        List<String> m = JobRun.run(in).messages();
        // Each expected text is only the start of a message, so the tail, such as the row or limit
        // it names, may vary. The count must match exactly, and message i must start with
        // starts[i].
        String[] starts = {"“分配比例”中“集约分组”、“分配占比（%）”字段要求必录。", "“分配比例”中，当“排产上限类型”等于“固定值”",
            "“分配比例”中，当“排产上限类型”等于“百分比”", "“特殊分组”中，当“排产上限类型”等于“固定值”",
            "“特殊分组”中，当“排产上限类型”等于“百分比”", "“特殊分组”与“分配比例”中的“集约分组”不可重复。",
            "“分配比例”与“特殊分组”中的“集约分组”不可重复。", "“分配比例”中百分比总和应小于等于100。"};
        assertEquals(starts.length, m.size(), m.toString());
        for (int i = 0; i < starts.length; i++) {
            assertTrue(m.get(i).startsWith(starts[i]), m.get(i));
        }
    }
}
