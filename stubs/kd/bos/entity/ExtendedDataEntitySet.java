/*
 * Stand-in of the host platform's set of converted documents, for running the module outside the
 * host: extended data entities grouped by entity or entry key.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> map = new LinkedHashMap<>();

    public void add(String key, ExtendedDataEntity entity) {
        map.computeIfAbsent(key, k -> new ArrayList<>()).add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String key) {
        return map.getOrDefault(key, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }

    public Map<String, List<ExtendedDataEntity>> getExtDataEntityMap() {
        return map;
    }
}
