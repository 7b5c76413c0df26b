/*
 * Stand-in of the host platform's prepare-properties event, for running the module outside the
 * host: the field keys a plug-in asks for (the stand-in loads whole records anyway).
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
