/*
 * Static logging entry points that send each message to a set of sinks. Each static level method
 * passes its message and format arguments unchanged to a private dispatcher. The dispatcher loops
 * over the current sinks array and calls the same level on every sink in array order. Sinks are
 * subclasses of the nested abstract LogSink.
 */
package app.log;

import java.util.ArrayList;
import java.util.List;

/** Static logging facade that forwards each call to every sink in {@code sinks}. */
public final class AppLog {
    private static final LogSink[] EMPTY_SINKS = new LogSink[0];
    private static final List<LogSink> sinkList = new ArrayList<>();

    /**
     * Starts as the shared empty array, so a log call with no sinks does nothing. Being volatile,
     * each read sees the latest assigned array, and a for-each reads the field once, so one call
     * walks a single array even if the field is reassigned mid-loop.
     */
    static volatile LogSink[] sinks = EMPTY_SINKS;

    /**
     * The dispatcher is itself a LogSink, so the static methods and the sinks share one interface
     * and each level only loops and forwards.
     */
    private static final LogSink DISPATCHER = new LogSink() {
        @Override public void verbose(String message, Object... args) {
            for (LogSink sink : sinks) {
                sink.verbose(message, args);
            }
        }

        @Override public void debug(String message, Object... args) {
            for (LogSink sink : sinks) {
                sink.debug(message, args);
            }
        }

        @Override public void info(String message, Object... args) {
            for (LogSink sink : sinks) {
                sink.info(message, args);
            }
        }

        @Override public void warn(String message, Object... args) {
            for (LogSink sink : sinks) {
                sink.warn(message, args);
            }
        }

        @Override public void error(String message, Object... args) {
            for (LogSink sink : sinks) {
                sink.error(message, args);
            }
        }
    };

    public static void verbose(String message, Object... args) {
        DISPATCHER.verbose(message, args);
    }

    public static void debug(String message, Object... args) {
        DISPATCHER.debug(message, args);
    }

    public static void info(String message, Object... args) {
        DISPATCHER.info(message, args);
    }

    public static void warn(String message, Object... args) {
        DISPATCHER.warn(message, args);
    }

    public static void error(String message, Object... args) {
        DISPATCHER.error(message, args);
    }

    /**
     * Base type for sink destinations; subclasses must implement all five levels, because the
     * dispatcher calls whichever one matches the static method used.
     */
    public abstract static class LogSink {
        /**
         * Holds a separate value for each thread that uses this sink.
         */
        final ThreadLocal<String> tag = new ThreadLocal<>();

        public abstract void verbose(String message, Object... args);

        public abstract void debug(String message, Object... args);

        public abstract void info(String message, Object... args);

        public abstract void warn(String message, Object... args);

        public abstract void error(String message, Object... args);

    }
}
