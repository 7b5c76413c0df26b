package kd.mmc.mps.opplugin;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.host.Store;

/**
 * Runs a runner input from src/test/resources/jobs through the host stand-in, as the start command
 * does, and reads the result.
 */
public final class JobRun {

    private final Map<String, Object> output;

    private JobRun(Map<String, Object> output) {
        this.output = output;
    }

    /** The input jobs/<name>.json, to be changed before it is run. */
    public static ObjectNode input(String name) throws Exception {
        try (InputStream in = JobRun.class.getResourceAsStream("/jobs/" + name + ".json")) {
            return (ObjectNode) new ObjectMapper().readTree(in);
        }
    }

    public static JobRun run(String name) throws Exception {
        return run(input(name));
    }

    public static JobRun run(ObjectNode input) throws Exception {
        return new JobRun(HostRunner.run(input));
    }

    public boolean success() {
        return (Boolean) output.get("success");
    }

    /** The message texts, in order. */
    @SuppressWarnings("unchecked")
    public List<String> messages() {
        return ((List<Map<String, Object>>) output.get("messages")).stream()
                .map(m -> (String) m.get("message")).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> variables() {
        return (Map<String, String>) output.get("variables");
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> targets() {
        return (List<Map<String, Object>>) output.get("targets");
    }

    /** A stored record after the run, or null. */
    public DynamicObject record(String entity, long id) {
        return Store.findById(entity, id);
    }

    /** All stored records of an entity after the run. */
    public List<DynamicObject> records(String entity) {
        return Store.find(entity, null);
    }
}
