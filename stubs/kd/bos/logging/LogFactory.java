/*
 * Stand-in of the host platform's logger factory, for running the module outside the host.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }
}
