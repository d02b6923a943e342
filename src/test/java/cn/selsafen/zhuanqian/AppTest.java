package cn.selsafen.zhuanqian;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.selsafen.zhuanqian.network.UserInfoS2C;
import stubs.StubServer;

/**
 * Base of the app's tests: the stand-in server runs on loopback and both server settings point
 * at it before any app class reads them; each test starts on a fresh server without a signed-in
 * user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final StubServer server = startServer();

    private static StubServer startServer() {
        try {
            return StubServer.start(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Before
    public void freshStart() throws Exception {
        server.reset();
        // each sandbox has its own server; the settings name this one's (NetManager keeps the first)
        System.setProperty("zhuanqian.homepage", server.base());
        System.setProperty("zhuanqian.taskserver", server.base());
        forgetUser();
        Field roots = FileProvider.class.getDeclaredField("sCache"); // roots in a previous test's data directory
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Forgets the signed-in user as a new process would; the stored preferences stay. */
    protected static void forgetUser() throws Exception {
        Field instance = UserInfoS2C.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        IncomeActivity.totalremains = 0;
        IncomeActivity.todayremains = 0;
    }

    /** Grants the permissions as a user tapping allow would. */
    protected static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper until the condition holds: server replies arrive on other threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
