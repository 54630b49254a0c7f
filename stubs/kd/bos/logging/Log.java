/* Stand-in for the host platform (kd.bos): a logger. */
package kd.bos.logging;

public interface Log {
    void info(String message);

    void error(String message);

    void error(String message, Object arg);

    void warn(String message);
}
