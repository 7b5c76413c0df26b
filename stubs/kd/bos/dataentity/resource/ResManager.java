/*
 * Stand-in of the host platform's resource texts, for running the module outside the host: the
 * given text is the text of every locale; with arguments, {n} placeholders are filled
 * (MessageFormat) and %s / %1$s ones too (String.format).
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        String result = text.contains("{0") ? MessageFormat.format(text, args) : text;
        return result.contains("%") ? String.format(result, args) : result;
    }
}
