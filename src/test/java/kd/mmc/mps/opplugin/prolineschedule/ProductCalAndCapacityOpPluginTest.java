package kd.mmc.mps.opplugin.prolineschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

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

        // with the new Y of creator 8, each bill number goes with its own record's creator:
        // 2 (X, 7) and 6 (Y, 8) go, 3 (X, 8) and 4 (Y, 7) stay
        ObjectNode in = JobRun.input("schedule-calendar");
        ((ObjectNode) in.at("/operate/bills/0/creator")).put("id", 8);
        ((ArrayNode) in.at("/data/mps_prodctcalandcapacity")).addObject().put("id", 6).put("billno", "Y")
                .putObject("creator").put("id", 8);
        run = JobRun.run(in);
        assertTrue(run.success());
        assertEquals("1X 3X 4Y 5Z Y", run.records("mps_prodctcalandcapacity").stream()
                .map(x -> (x.getLong("id") < 100 ? x.getLong("id") : "") + x.getString("billno"))
                .collect(Collectors.joining(" ")));
    }
}
