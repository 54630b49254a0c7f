/* Stand-in for the host platform (kd.bos): the business log, written to standard error. */
package kd.bos.logging;

public final class BizLog {
    private BizLog() {
    }

    public static void log(String message) {
        System.err.println("BIZ " + message);
    }
}
