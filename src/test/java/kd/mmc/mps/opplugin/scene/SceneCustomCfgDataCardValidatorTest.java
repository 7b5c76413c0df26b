/*
 * Saves the two configs of the scene-customcfg-save job, which keep ten data cards per form and
 * record. Appending a copy of bill 0's first card makes eleven for that form, so the save is
 * refused with a message naming the form. The first stored record is then K2, so bill 0 was not
 * saved.
 */
package kd.mmc.mps.opplugin.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.mmc.mps.opplugin.JobRun;

class SceneCustomCfgDataCardValidatorTest {

    @Test
    void saveKeepsTenCardsPerFormAndRecord() throws Exception {
        JobRun run = JobRun.run("scene-customcfg-save");
        assertTrue(run.success(), run.messages().toString());
        assertEquals(2, run.records("mps_scenecustomcfg").size());
    }

    @Test
    void refusesEleventhCardOfAForm() throws Exception {
        ObjectNode in = JobRun.input("scene-customcfg-save");
        ArrayNode cards = (ArrayNode) in.at("/operate/bills/0/datacardentry");
        cards.add(cards.get(0));
        JobRun run = JobRun.run(in);
        assertEquals(Collections.singletonList("“关联单据”为“订单”的数据卡片已经超过10个，请检查。"), run.messages());
        assertEquals("K2", run.records("mps_scenecustomcfg").get(0).getString("number"));
    }
}
