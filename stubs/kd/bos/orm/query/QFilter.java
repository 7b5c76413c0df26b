/*
 * Stand-in of the host platform's query filter, for running the module outside the host: "=",
 * "!=", "in" and "not in" on a property path, combined by and/or from left to right. Values
 * compare loosely: a reference by its pk, booleans as "1"/"0", numbers by value, the rest as text.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nested = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nested.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nested.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public static boolean matchAll(QFilter[] filters, DynamicObject obj) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.match(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean match(DynamicObject obj) {
        boolean result = matchSelf(obj);
        for (Object[] item : nested) {
            boolean next = ((QFilter) item[1]).match(obj);
            result = "and".equals(item[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean matchSelf(DynamicObject obj) {
        List<Object> actual = "1".equals(property) ? Collections.singletonList(1) : values(obj, property);
        boolean found = false;
        for (Object v : actual) {
            for (Object expected : expected()) {
                found |= same(v, expected);
            }
        }
        // Any comparison that is not negated is tested as equality here, so ">", "<", ">=", "<="
        // and "like" match only equal values, while the platform's filter compares those by order
        // or by pattern.
        return cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp) ? !found : found;
    }

    private Collection<?> expected() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    /** The values at a path; a path through entry rows gives one value per row. */
    public static List<Object> values(DynamicObject obj, String path) {
        List<Object> result = new ArrayList<>();
        int dot = path.indexOf('.');
        Object head = obj.get(dot > 0 ? path.substring(0, dot) : path);
        if (dot > 0 && head instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) head) {
                result.addAll(values(row, path.substring(dot + 1)));
            }
        } else {
            result.add(obj.get(path));
        }
        return result;
    }

    private static boolean same(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return text(a).equals(text(b));
    }

    private static Object normalize(Object v) {
        v = DynamicObject.pkOf(v);
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v instanceof Number ? new BigDecimal(v.toString()) : v;
    }

    private static String text(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v.toString();
    }
}
