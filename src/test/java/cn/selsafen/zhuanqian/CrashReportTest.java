/*
 * Simulates a crash in a worker thread followed by two restarts. The first restart uploads the
 * saved report for the user and empties the crash directory. The second restart finds nothing to
 * send. The default handler is cleared at the start and restored at the end, so register installs
 * one fresh handler with nothing chained after it.
 */
package cn.selsafen.zhuanqian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import cn.selsafen.zhuanqian.network.UserInfoS2C;

/** J21: an uncaught exception is saved; the next start uploads it once. */
public class CrashReportTest extends AppTest {
    @Test
    public void aCrashIsSavedAndUploadedOnceAtTheNextStart() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // With no earlier handler, CrashHandler passes the exception nowhere, so the worker's
        // crash does not reach the test runner.
        Thread.setDefaultUncaughtExceptionHandler(null); // a new process: no other sandbox's handler
        try {
            crashThenRestart();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private void crashThenRestart() throws Exception {
        grantPermissions();
        StartUpTest.startUp();
        String id = UserInfoS2C.getUserId();
        // The handler runs on the dying thread before it ends, so join returns only after the
        // report file has been written.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom in a worker");
        });
        crashing.start();
        crashing.join();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash");
        // Exactly one report was saved for the one crash.
        assertEquals(1, dir.list().length);

        // Forgetting the user and starting up again acts as a new process. The upload is
        // asynchronous, so the test waits for the server to see it.
        forgetUser();
        StartUpTest.startUp();
        waitFor("the crash log", () -> !server.crashLogs(id).isEmpty());
        assertTrue(server.crashLogs(id).get(0).contains("IllegalStateException: boom in a worker"));
        // The uploaded report was deleted after it was read.
        assertEquals(0, dir.list().length);

        forgetUser();
        StartUpTest.startUp();
        // The third start finds no report, so the server still holds only one.
        assertEquals(1, server.crashLogs(id).size());
    }
}
