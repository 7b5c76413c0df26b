/*
 * Covers three order pool jobs through JobRun: the status rule save and submit, a publish that
 * turns rules into evt_event and evt_subscription records, and a status config submit that builds
 * data cards in mps_scenecustomcfg. Each test runs a named job, then edits the job's input tree
 * and runs it again. The edits change the operation, the ids to act on, or a data table. Stored
 * records are compared as strings of several fields joined together, so one assertion checks those
 * fields and their order at once; cards builds that string for a config's data card rows.
 */
package kd.mmc.mps.opplugin.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.opplugin.JobRun;

/** Jobs 7, 8, 9: status rule checks and publish, status config scene cards. */
class StatusRuleOpsTest {

    @Test
    void statusRuleSaveAndSubmitCheckTheMappingTables() throws Exception {
        // The same five messages are expected from save and from submit, so both operations run
        // the same mapping table checks, in the same order.
        List<String> expected = Arrays.asList(
                "匹配关系的第[1]行数据的源单相关字段不能为空，请进行赋值。",
                "匹配关系的第[2]行数据的计算公式不能为空，请进行赋值。",
                "实体字段映射的第[3, 4]行数据的目标字段存在重复,请进行赋值。",
                "请填写回写关系信息。",
                "请填写匹配关系信息。");
        JobRun run = JobRun.run("orderpool-statusrule");
        assertFalse(run.success());
        assertEquals(expected, run.messages());
        // Only one status rule record is left after the failing save.
        assertEquals(1, run.records("mps_orderstatusrule").size());
        ObjectNode in = JobRun.input("orderpool-statusrule");
        ((ObjectNode) in.get("operate")).put("operation", "submit");
        run = JobRun.run(in);
        assertEquals(expected, run.messages());
        // After the submit, rule 1 reads status B and no rule with id 2 is stored.
        assertEquals("B", run.record("mps_orderstatusrule", 1).getString("status"));
        assertNull(run.record("mps_orderstatusrule", 2));
    }

    @Test
    void publishEnablesOrCreatesEventsWithSubscriptions() throws Exception {
        JobRun run = JobRun.run("orderpool-publish");
        assertTrue(run.success());
        List<DynamicObject> events = run.records("evt_event");
        assertEquals(2, events.size());
        // The first event is an existing one, switched to status 1; the second is the one the
        // publish creates.
        assertEquals("1", events.get(0).getString("status"));
        DynamicObject added = events.get(1);
        // Fields of the created event, joined by spaces: numberview built from entity and
        // operation, then name, source 50, entity 9 and status 1.
        assertEquals("mps_orderpoolmodel.submit 订单池.提交 50 9 1", added.getString("numberview") + " "
                + added.getString("name") + " " + added.getString("source") + " " + added.getLong("entity") + " "
                + added.getString("status"));
        // There is one subscription per event, numbered after the event with .executePlugin and
        // using service 60; the first refers to stored event 70, the second to the new event's
        // generated id.
        assertEquals(Arrays.asList("70 mps_orderpoolmodel.audit.executePlugin 60",
                added.getLong("id") + " mps_orderpoolmodel.submit.executePlugin 60"),
                run.records("evt_subscription").stream().map(s -> s.getLong("event") + " "
                        + s.getString("number") + " " + s.getLong("service")).collect(Collectors.toList()));
        // another module's entity takes its app from its bos_entityobject record
        ObjectNode in = JobRun.input("orderpool-publish");
        ((ObjectNode) in.get("operate")).putArray("ids").add(4);
        run = JobRun.run(in);
        assertTrue(run.success());
        // skip(1) drops the event that was already stored, so only the two events created for rule
        // 4 are compared, each with source 51.
        assertEquals("sm_salorder.audit 51|sm_salorder.unaudit 51", run.records("evt_event").stream().skip(1)
                .map(e -> e.getString("numberview") + " " + e.getString("source")).collect(Collectors.joining("|")));
        assertEquals("sm_salorder.audit.executePlugin|sm_salorder.unaudit.executePlugin", run.records("evt_subscription")
                .stream().map(s -> s.getString("number")).collect(Collectors.joining("|")));
    }

    @Test
    void publishRefusesRulesWithoutEntityOperationOrApp() throws Exception {
        ObjectNode in = JobRun.input("orderpool-publish");
        ((ObjectNode) in.get("data")).remove("bos_entityobject");
        ((ObjectNode) in.get("operate")).putArray("ids").add(2).add(3).add(4);
        JobRun run = JobRun.run(in);
        assertFalse(run.success());
        // Three ids give three messages, one per refused rule, and bos_entityobject is removed so
        // that rule 4 finds no app.
        assertEquals(Arrays.asList("请先填写源实体字段。", "请先填写业务操作字段。", "没找到实体应用。"), run.messages());
        // Event 70 keeps status 0 and no subscription is written once every rule is refused.
        assertEquals("0", run.record("evt_event", 70).getString("status"));
        assertTrue(run.records("evt_subscription").isEmpty());
    }

    @Test
    void statusCfgSubmitBuildsOneCardPerEnabledStatusRow() throws Exception {
        JobRun run = JobRun.run("orderpool-statuscfg");
        assertTrue(run.success());
        List<DynamicObject> cfgs = run.records("mps_scenecustomcfg");
        // One config per organisation: org 100's existing config and a new one for org 200.
        assertEquals(2, cfgs.size());
        // org 100's config keeps its navigation; its cards are replaced, by status sequence
        DynamicObject kept = cfgs.get(0);
        assertEquals("自定义", kept.getDynamicObjectCollection("naventry").get(0).getString("navname"));
        assertEquals("确认 订单状态.编码 等于 S2 80 11|发货 订单状态.编码 等于 S3 80 42", cards(kept));
        // org 200 had none: a new config with the fulfilment view navigation
        DynamicObject created = cfgs.get(1);
        assertEquals("200 50 80", created.getLong("createorg") + " " + created.getLong("belongapp") + " "
                + created.getDynamicObjectCollection("naventry").get(0).getLong("navtargetform"));
        assertEquals("确认 订单状态.编码 等于 S2 80 11", cards(created));

        // org 200's config submitted again rewrites the config it created the first time
        ObjectNode in = JobRun.input("orderpool-statuscfg");
        ((ObjectNode) in.get("operate")).putArray("ids").add(2).add(2);
        run = JobRun.run(in);
        assertTrue(run.success());
        // The count staying at two shows the second pass updates the config made by the first
        // instead of adding a third.
        assertEquals(2, run.records("mps_scenecustomcfg").size());
    }

    /**
     * Joins each data card row as name, filter description, form id, then background colour and
     * icon with no space between them; rows are separated by a bar, so the last token of a card
     * holds both colour and icon.
     */
    private static String cards(DynamicObject cfg) {
        return cfg.getDynamicObjectCollection("datacardentry").stream()
                .map(c -> c.getString("datacardname") + " " + c.getString("datacardfilterdesc") + " "
                        + c.getLong("datacardbelongform") + " " + c.getString("datacardbgcolor")
                        + c.getString("datacardicon"))
                .collect(Collectors.joining("|"));
    }
}
