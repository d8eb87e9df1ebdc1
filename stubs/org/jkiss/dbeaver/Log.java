/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver;

import java.io.PrintStream;

/**
 * Writes to the stream bound to the current thread by setLogWriter, else to stderr.
 */
public class Log {
    private static final ThreadLocal<PrintStream> LOG_WRITER = new ThreadLocal<>();

    private final String name;

    private Log(String name) {
        this.name = name;
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }

    public static void setLogWriter(PrintStream stream) {
        LOG_WRITER.set(stream);
    }

    public void debug(Object message) {
        write("DEBUG", message, null);
    }

    public void debug(Object message, Throwable error) {
        write("DEBUG", message, error);
    }

    public void info(Object message) {
        write("INFO", message, null);
    }

    public void warn(Object message) {
        write("WARN", message, null);
    }

    public void warn(Object message, Throwable error) {
        write("WARN", message, error);
    }

    public void error(Object message) {
        write("ERROR", message, message instanceof Throwable t ? t : null);
    }

    public void error(Object message, Throwable error) {
        write("ERROR", message, error);
    }

    private void write(String level, Object message, Throwable error) {
        PrintStream stream = LOG_WRITER.get() != null ? LOG_WRITER.get() : System.err;
        stream.println(level + " [" + name + "] " + message);
        if (error != null && error != message) {
            error.printStackTrace(stream);
        }
    }
}
