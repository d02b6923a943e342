/*
 * Tests the app's start-up path in Robolectric. SplashActivity is built, the main looper is moved
 * on one second, and the test waits until the splash has started TabActivity. That captured intent
 * then builds the tab screen, and the test waits until its notice is shown. Other test classes
 * call startUp and restartWithBalance to reach a loaded main tab. restartWithBalance calls
 * forgetUser between two start-ups, so the second start-up must reload the user and its balance
 * from the server. The tests cover the permission prompt on a fresh install, a splash destroyed
 * within its first second, failures reported through IHttpRequestCallback, reloading a stored
 * user, and registering again when the stored id is unknown to the server.
 */
package cn.selsafen.zhuanqian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import java.time.Duration;

import cn.selsafen.zhuanqian.comsg.SplashActivity;
import cn.selsafen.zhuanqian.comsg.TabActivity;
import cn.selsafen.zhuanqian.network.IHttpRequestCallback;
import cn.selsafen.zhuanqian.network.NetManager;
import cn.selsafen.zhuanqian.network.UserInfoS2C;

/** J1: start-up from the launcher to the main tab. */
public class StartUpTest extends AppTest {
    /** Runs SplashActivity until it starts TabActivity, then opens that on its main tab. */
    static TabActivity startUp() {
        // setup() takes the splash through create, start and resume before the looper is moved on.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // The splash's delayed work runs only once the main looper's clock passes it, so one
        // second of idling is needed before anything can be started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The hand-over may wait on replies from the test server, so this polls rather than
        // checking once.
        waitFor("TabActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The splash's lifecycle is ended so it runs no further callbacks beside the tab screen.
        controller.pause().stop().destroy();
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        // Building from the captured intent passes on any extras the splash put into it.
        TabActivity tab = Robolectric.buildActivity(TabActivity.class, next).setup().get();
        // ll_claim turning visible is taken as the sign that the notice reply has been applied, so
        // callers get a tab showing server data.
        waitFor("the notice", () -> tab.findViewById(R.id.ll_claim).getVisibility() == View.VISIBLE);
        return tab;
    }

    /** Registers the user, credits the balance on the server, then starts again as a new process would. */
    static TabActivity restartWithBalance(double balance) throws Exception {
        // The id read from the first tab is credited on the server, then the stored user is
        // forgotten, so the second startUp must fetch the balance. For example,
        // restartWithBalance(3.6) leads TabNavigationTest to expect "3.60".
        server.credit(UserInfoS2C.getUserId(startUp()), balance, "试玩");
        forgetUser();
        return startUp();
    }

    /**
     * Casts without checking, so an id that is not a TextView throws ClassCastException.
     */
    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void freshInstallAsksPermissionThenRegistersTheDevice() {
        // Without grantPermissions the splash stops at its grant button and claim text instead of
        // moving on.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.bt_grant).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.tv_claim1).getVisibility());

        splash.findViewById(R.id.bt_grant).performClick();
        // Consumed here so the later peekNextStartedActivity can only match TabActivity.
        shadowOf(splash).getNextStartedActivity(); // the system's permission prompt
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);
        grantPermissions();
        // Robolectric does not answer permission requests itself, so the result is fed back by
        // hand with request code 16 and two granted results.
        splash.onRequestPermissionsResult(16, asked, new int[]{0, 0});
        waitFor("TabActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);

        // Exactly one server user carries device data, so registration sent the device once.
        assertEquals(1, server.users().stream().filter(u -> u.device != null).count());
        String id = server.users().get(0).id;
        TabActivity tab = Robolectric.buildActivity(TabActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        waitFor("the notice", () -> tab.findViewById(R.id.ll_claim).getVisibility() == View.VISIBLE);
        assertEquals("我的ID: " + id, text(tab, R.id.tv_userid));
        // A new user starts at zero, shown with two decimals.
        assertEquals("0.00", text(tab, R.id.tv_remains_value));
        assertEquals(server.data.getAsJsonObject("notice").get("title").getAsString(), text(tab, R.id.tv_title));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tv_bind).getVisibility());
    }

    @Test
    public void aSplashLeftWithinTheSecondClicksNothing() {
        grantPermissions();
        // The whole lifecycle runs before the looper moves, so idling afterwards runs whatever the
        // splash had posted; no dialog may come from the destroyed screen.
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aServerThatCannotBeReachedAndAFailedDownloadAreReported() throws Exception {
        int port;
        // Port 0 lets the OS pick a free port; once the socket is closed, a request to that port
        // fails.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();   // nothing listens there any more
        }
        // Callbacks may arrive on NetManager's worker threads while waitFor reads the list on the
        // test thread.
        List<Integer> failures = new CopyOnWriteArrayList<>();
        IHttpRequestCallback callback = new IHttpRequestCallback() {
            public void onHttpSuccess(String s) {
            }

            public void onHttpFailure(int code) {
                failures.add(code);
            }
        };
        new NetManager().httpRequest("http://127.0.0.1:" + port + "/notice", "GET", callback);
        NetManager.downloadFile(server.base() + "icon/none.png", "none.png", RuntimeEnvironment.getApplication().getFilesDir().getPath(), callback);
        // Passes once both httpRequest and downloadFile have called onHttpFailure; the codes
        // themselves are not checked.
        waitFor("both failures", () -> failures.size() == 2);
    }

    @Test
    public void restartReloadsTheStoredUserWithItsBalance() throws Exception {
        grantPermissions();
        String id = text(startUp(), R.id.tv_userid).replace("我的ID: ", "");
        // Taken so the check after the restart shows that no second user was registered.
        int users = server.users().size();
        server.credit(id, 1.5, "试玩");
        forgetUser();

        TabActivity tab = startUp();
        assertEquals(users, server.users().size());
        assertEquals("我的ID: " + id, text(tab, R.id.tv_userid));
        assertEquals("1.50", text(tab, R.id.tv_remains_value));
        // The credit also appears as today's amount.
        assertEquals("1.50", text(tab, R.id.tv_today));
    }

    @Test
    public void aStoredIdTheServerDoesNotKnowRegistersAgain() {
        grantPermissions();
        // commit() writes synchronously, so the id is stored before the splash reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE)
                .edit().putString("user_id", "99999").commit();
        TabActivity tab = startUp();
        // The id now held must exist on the server, so a new registration replaced the stored one.
        assertNotNull(server.user(UserInfoS2C.getUserId()));
        assertEquals("我的ID: " + UserInfoS2C.getUserId(), text(tab, R.id.tv_userid));
    }
}
