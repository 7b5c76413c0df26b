/*
 * Stand-in of the host platform's operation option, for running the module outside the host: the
 * string variables handed to an operation.
 */
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    /** True when the variable is set; its value, read as a boolean, goes into ref. */
    @SuppressWarnings("unchecked")
    public <T> boolean tryGetVariableValue(String name, RefObject<T> ref) {
        if (!variables.containsKey(name)) {
            return false;
        }
        ref.setValue((T) Boolean.valueOf(variables.get(name)));
        return true;
    }
}
