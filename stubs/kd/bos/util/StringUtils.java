/*
 * Stand-in of the host platform's string helpers, for running the module outside the host.
 */
package kd.bos.util;

public class StringUtils {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
