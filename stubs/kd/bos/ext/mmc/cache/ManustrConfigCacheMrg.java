/*
 * Stand-in of the manufacturing extension's strategy-config cache, for running the module outside
 * the host: a bill type key and an in-memory cache of values per type and entity.
 */
package kd.bos.ext.mmc.cache;

import java.util.HashMap;
import java.util.Map;

public class ManustrConfigCacheMrg {

    private static final Map<String, String> CACHE = new HashMap<>();

    public static String getManustrConfigBilltype() {
        return "manustrconfig_billtype";
    }

    public static void putCache(String type, String entity, String value) {
        CACHE.put(type + "." + entity, value);
    }
}
