// Stand-in for the host platform (kd.bos): loggers writing to standard error.
package kd.bos.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            private void write(String level, String message, Throwable t) {
                StringWriter trace = new StringWriter();
                if (t != null) {
                    t.printStackTrace(new PrintWriter(trace));
                }
                System.err.println("[" + level + "] " + name + ": " + message + (t == null ? "" : "\n" + trace));
            }

            @Override
            public void info(String message) {
                write("INFO", message, null);
            }

            @Override
            public void info(String message, Throwable t) {
                write("INFO", message, t);
            }

            @Override
            public void info(String message, Object... args) {
                StringBuilder sb = new StringBuilder();
                int next = 0;
                int at;
                int from = 0;
                while ((at = message.indexOf("{}", from)) >= 0 && next < args.length) {
                    sb.append(message, from, at).append(args[next++]);
                    from = at + 2;
                }
                write("INFO", sb.append(message.substring(from)).toString(), null);
            }

            @Override
            public void error(String message) {
                write("ERROR", message, null);
            }

            @Override
            public void error(Throwable t) {
                write("ERROR", String.valueOf(t), t);
            }

            @Override
            public void error(String message, Throwable t) {
                write("ERROR", message, t);
            }
        };
    }
}
