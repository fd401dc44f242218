// Host platform stand-in: a logger writing to standard error.
package kd.bos.logging;

/**
 * Host stand-in: a logger writing to standard error; "{}" marks are replaced by the arguments in
 * turn.
 */
public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg) {
        System.err.println("[INFO] " + name + " - " + msg);
    }

    public void info(String msg, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = msg.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(msg, from, at).append(arg);
            from = at + 2;
        }
        info(sb.append(msg.substring(from)).toString());
    }

    public void error(String msg, Throwable t) {
        System.err.println("[ERROR] " + name + " - " + msg);
        if (t != null) {
            t.printStackTrace();
        }
    }
}
