package ru.selnetec.lk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.Permission;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J10: an uncaught exception sends an ErrorRequest to the server, then the process exits. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private AppRunner app;

    @After
    public void tearDown() {
        app.stop();
    }

    /** Turns System.exit into a SecurityException on the calling thread and notes the status. */
    private static class ExitTrap extends SecurityManager {
        volatile Integer status;
        volatile int reportsAtExit;
        private final AppRunner app;

        ExitTrap(AppRunner app) {
            this.app = app;
        }

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            reportsAtExit = app.server.getErrorInfos().size();
            this.status = status;
            throw new SecurityException("exit " + status);
        }
    }

    private static void save(String message) {
        open(message);
    }

    private static void open(String message) {
        read(message);
    }

    private static void read(String message) {
        throw message != null ? new IllegalStateException(message) : new IllegalStateException();
    }

    /** Runs body on a new thread, which dies of its exception; returns the thread once the process has tried to exit. */
    private Thread crash(ExitTrap trap, Runnable body) throws Exception {
        Thread crashing = new Thread(body);
        trap.status = null;
        System.setSecurityManager(trap);
        try {
            crashing.start();
            assertTrue(AppRunner.waitFor(() -> trap.status != null, 30000));
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(1, (int) trap.status);
        return crashing;
    }

    @Test
    public void uncaughtExceptionReportsItsFrameToServerThenExits() throws Exception {
        app = AppRunner.started();
        final ExitTrap trap = new ExitTrap(app);
        Thread crashing = crash(trap, () -> save("disk full"));
        assertEquals(1, trap.reportsAtExit);
        Map<String, String> info = app.server.getErrorInfos().get(0);
        assertEquals("disk full", info.get("message"));
        assertEquals(Long.toString(crashing.getId()), info.get("thread_id"));
        assertEquals(CrashReportTest.class.getName(), info.get("class_name"));
        assertEquals("save", info.get("method_name"));

        // An exception without a message is reported under its class name.
        crash(trap, () -> save(null));
        assertEquals(2, trap.reportsAtExit);
        assertEquals(IllegalStateException.class.getName(), app.server.getErrorInfos().get(1).get("message"));

        // An exception thrown straight from the thread's body has only two frames; it is reported too.
        crash(trap, () -> {
            throw new IllegalStateException("at start");
        });
        assertEquals(3, trap.reportsAtExit);
        assertEquals("at start", app.server.getErrorInfos().get(2).get("message"));
    }
}
