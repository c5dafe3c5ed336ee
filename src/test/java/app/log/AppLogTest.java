package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class AppLogTest {

    private final List<String> calls = new ArrayList<>();

    private AppLog.LogSink recorder(String name, boolean failing) {
        return new AppLog.LogSink() {
            private void record(String level, String message, Object... args) {
                calls.add(name + " " + level + " " + String.format(message, args));
                if (failing) throw new IllegalStateException(name);
            }
            @Override public void verbose(String m, Object... a) { record("V", m, a); }
            @Override public void debug(String m, Object... a) { record("D", m, a); }
            @Override public void info(String m, Object... a) { record("I", m, a); }
            @Override public void warn(String m, Object... a) { record("W", m, a); }
            @Override public void error(String m, Object... a) { record("E", m, a); }
        };
    }

    @After
    public void clearSinks() {
        AppLog.sinks = new AppLog.LogSink[0];
    }

    @Test
    public void eachLevelReachesEverySinkInOrder() {
        AppLog.debug("nothing to %s", "see");
        assertEquals(0, calls.size());

        AppLog.sinks = new AppLog.LogSink[] {recorder("a", false), recorder("b", false)};
        AppLog.verbose("v%d", 1);
        AppLog.debug("d");
        AppLog.info("i");
        AppLog.warn("w");
        AppLog.error("e%s", "!");
        assertEquals(List.of("a V v1", "b V v1", "a D d", "b D d", "a I i", "b I i",
                "a W w", "b W w", "a E e!", "b E e!"), calls);
    }

    @Test
    public void aFailingSinkStopsTheSinksAfterIt() {
        AppLog.sinks = new AppLog.LogSink[] {recorder("a", true), recorder("b", false)};
        assertThrows(IllegalStateException.class, () -> AppLog.warn("w"));
        assertEquals(List.of("a W w"), calls);
    }
}
