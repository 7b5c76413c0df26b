package kd.mmc.mps.opplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.mmc.mps.opplugin.JobRun;

class ProPlanToOrderCovertOpTest {

    @Test
    void fillsMaterialPreparationTimeAndBomOfTreeRows() throws Exception {
        JobRun run = JobRun.run("botp-plantoorder");
        // Plan 1: its org's material plan (2 days, not the older one of org 200) counts back over
        // the line's calendar by day from a start with a time of day; the BOM is the one of the
        // listed type valid at the order's createtime, on its expiry day.
        Map<String, Object> row = row(run, 0);
        assertEquals(1L, id(row.get("material")));
        assertEquals('C', row.get("producttype"));
        assertEquals("2024-03-07 00:00:00", row.get("planpreparetime"));
        assertEquals("2024-03-01 09:00:00", row.get("expendbomtime"));
        assertEquals(80L, id(row.get("bomid")));
        // Plan 2: line without calendar keeps the start time; manufacturing info of another org
        // is the fallback; no BOM types leaves the bomid as mapped.
        row = row(run, 1);
        assertEquals(2L, id(row.get("material")));
        assertEquals("2024-03-11 00:00:00", row.get("planpreparetime"));
        assertEquals(99L, id(row.get("bomid")));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> row(JobRun run, int target) {
        return ((List<Map<String, Object>>) run.targets().get(target).get("treeentryentity")).get(0);
    }

    private static Object id(Object ref) {
        return ((Map<?, ?>) ref).get("id");
    }
}
