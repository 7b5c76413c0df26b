/*
 * Stand-in of the host platform's logger, for running the module outside the host: prints to
 * stderr, filling each {} with the next argument.
 */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void debug(String msg, Object... args) {
        print("DEBUG", msg, args);
    }

    public void info(String msg, Object... args) {
        print("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        print("WARN", msg, args);
    }

    public void error(String msg, Object... args) {
        print("ERROR", msg, args);
    }

    private void print(String level, String msg, Object... args) {
        StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ");
        int from = 0;
        for (Object arg : args) {
            int at = msg.indexOf("{}", from);
            // A Throwable is appended as its text only, without the stack trace the platform's
            // logger would print.
            if (arg instanceof Throwable || at < 0) {
                msg = msg + " " + arg;
                continue;
            }
            msg = msg.substring(0, at) + arg + msg.substring(at + 2);
            from = at + String.valueOf(arg).length();
        }
        System.err.println(sb.append(msg));
    }
}
