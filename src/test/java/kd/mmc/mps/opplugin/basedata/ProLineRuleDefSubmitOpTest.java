/*
 * Runs the basedata-prolineruledef job with submit, audit and enable, and checks the status and
 * enable fields of stored mps_prolineruledef records. The op helper turns the input into an
 * operation on stored ids rather than on bills from the input. For each org and line, only one
 * rule may become audited and enabled; the second is refused with the same message.
 */
package kd.mmc.mps.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.mmc.mps.opplugin.JobRun;

class ProLineRuleDefSubmitOpTest {

    private static final String E = "mps_prolineruledef";

    @Test
    void submitSetsStatusB() throws Exception {
        JobRun run = JobRun.run("basedata-prolineruledef");
        assertTrue(run.success(), run.messages().toString());
        // The default submit leaves records 11 and 12 at status "B".
        assertEquals("B", run.record(E, 11).getString("status"));
        assertEquals("B", run.record(E, 12).getString("status"));
    }

    @Test
    void submitRefusesRepeatedProductAndMaterialWithItsControlOrGroup() throws Exception {
        ObjectNode in = JobRun.input("basedata-prolineruledef");
        ((ObjectNode) in.get("operate")).set("bills", in.get("bad"));
        JobRun run = JobRun.run(in);
        // One combined message is expected, listing rows 1, 3, 4 and 5 for the repeated material
        // and then the repeated product code, joined by "\r\n". The refused run still leaves five
        // records stored.
        assertEquals(Collections.singletonList("提交失败：产品排产信息第1行,第3行,第4行,第5行存在相同物料；\r\n存在相同的产品编码。"),
                run.messages());
        assertEquals(5, run.records(E).size());
    }

    @Test
    void auditAndEnableRefuseWhenAuditedEnabledRuleExistsForOrgAndLine() throws Exception {
        String msg = "操作失败：生产组织（编码：O1）的生产线（编码：L1）存在已审核且可用状态的数据。";
        JobRun audit = JobRun.run(op("audit", 2, 3));
        assertEquals(Collections.singletonList(msg), audit.messages());
        // Of ids 2 and 3, record 2 is audited to "C" and record 3 stays "B", and the single
        // message is for the refused one. The enable run that follows leaves 4 at "1" and 5 at
        // "0".
        assertEquals("C", audit.record(E, 2).getString("status"));
        assertEquals("B", audit.record(E, 3).getString("status"));
        JobRun enable = JobRun.run(op("enable", 4, 5));
        assertEquals(Collections.singletonList(msg), enable.messages());
        assertEquals("1", enable.record(E, 4).getString("enable"));
        assertEquals("0", enable.record(E, 5).getString("enable"));
    }

    private static ObjectNode op(String operation, int id1, int id2) throws Exception {
        ObjectNode in = JobRun.input("basedata-prolineruledef");
        ObjectNode op = (ObjectNode) in.get("operate");
        // putArray replaces the bills with an empty array, so the operation works only on the ids
        // added on the next line.
        op.put("operation", operation).putArray("bills");
        op.putArray("ids").add(id1).add(id2);
        return in;
    }
}
