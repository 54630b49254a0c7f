/* Stand-in for the host platform (kd.bos): loggers that write to standard error. */
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO " + name + " " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + name + " " + message);
            }

            @Override
            public void error(String message, Object arg) {
                System.err.println("ERROR " + name + " " + message + " " + arg);
            }

            @Override
            public void warn(String message) {
                System.err.println("WARN " + name + " " + message);
            }
        };
    }
}
