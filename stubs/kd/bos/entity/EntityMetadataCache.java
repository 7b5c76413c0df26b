/*
 * Stand-in of the host platform's metadata cache, for running the module outside the host: reads
 * metadata/<entity>.json from the classpath (app, name, fields, entries, operations, convert); an
 * entity without a file gets an open type whose app comes from the store (see MainEntityType).
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {

    private static final Map<String, JsonNode> FILES = new HashMap<>();

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, EntityMetadataCache::buildType);
    }

    private static MainEntityType buildType(String entity) {
        JsonNode meta = metadata(entity);
        MainEntityType type = new MainEntityType(entity, meta.path("name").asText(entity),
                meta.hasNonNull("app") ? meta.get("app").asText() : null);
        readFields(meta.path("fields"), type);
        Iterator<Map.Entry<String, JsonNode>> entries = meta.path("entries").fields();
        while (entries.hasNext()) {
            Map.Entry<String, JsonNode> entry = entries.next();
            DynamicObjectType entryType = new DynamicObjectType(entry.getKey(),
                    entry.getValue().path("name").asText(entry.getKey()));
            readFields(entry.getValue().path("fields"), entryType);
            type.getEntryTypes().put(entry.getKey(), entryType);
        }
        return type;
    }

    /** The class names bound to an entity's operation, or to its conversion into a target. */
    public static List<String> getBindings(String entity, String section, String key) {
        List<String> classes = new ArrayList<>();
        for (JsonNode name : metadata(entity).path(section).path(key)) {
            classes.add(name.asText());
        }
        return Collections.unmodifiableList(classes);
    }

    private static void readFields(JsonNode fields, DynamicObjectType type) {
        Iterator<Map.Entry<String, JsonNode>> it = fields.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> field = it.next();
            type.getFields().put(field.getKey(), field.getValue().asText());
        }
    }

    private static synchronized JsonNode metadata(String entity) {
        return FILES.computeIfAbsent(entity, key -> {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + key + ".json")) {
                return in == null ? MissingNode.getInstance() : new ObjectMapper().readTree(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
