// Stand-in for the host platform (kd.bos): the logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String message, Throwable t);

    void info(String message, Object... args);

    void error(String message);

    void error(Throwable t);

    void error(String message, Throwable t);
}
