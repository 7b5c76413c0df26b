package kd.mmc.mps.opplugin.prolineschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.mmc.mps.opplugin.JobRun;

class ProductCalAndCapacityOpPluginTest {

    @Test
    void saveDeletesOtherRecordsOfSameBillNoAndCreator() throws Exception {
        // saves stored 1 (X) and a new Y of creator 7: 2 (X, 7) and 4 (Y, 7) go; 3 (X, 8) and 5 (Z) stay
        JobRun run = JobRun.run("schedule-calendar");
        assertTrue(run.success());
        assertEquals("1X 3X 5Z Y", run.records("mps_prodctcalandcapacity").stream()
                .map(x -> (x.getLong("id") < 100 ? x.getLong("id") : "") + x.getString("billno"))
                .collect(Collectors.joining(" ")));
    }
}
