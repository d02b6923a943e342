/*
 * Drives TaskActivity's trial-task list against the test server. open builds the screen and waits
 * until the adapter holds the expected rows plus a footer. row idles the looper and returns a
 * visible child, button reads that row's action text ("" when hidden), and install registers a
 * package with the shadow PackageManager. The main test runs one task from listing and expanding,
 * through downloading with progress, trackers sharing one click id, and a FileProvider install
 * intent, to a countdown kept in prefs and the claimed reward. Other tests cover hiding installed
 * and done tasks, touch points in a scrolled list, failure paths that must not crash, and the
 * dialog for abandoning an old task.
 */
package cn.selsafen.zhuanqian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.*;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;


import java.time.Duration;
import java.util.*;

import cn.selsafen.zhuanqian.comsg.TabActivity;
import cn.selsafen.zhuanqian.network.DownLoadThread;

/** J3: 试玩赚钱 from the task list to the reward. */
public class TrialTaskTest extends AppTest {
    /**
     * Set by open; every test calls open before row, button or click.
     */
    private ActivityController<TaskActivity> screen;
    private ListView list;
    /**
     * The same "userInfo" file the app uses; tests seed and read current_packagename,
     * waitingreward and package-name keys set to "YES" there.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    private final ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

    private void open(Intent intent, int rows) {
        screen = Robolectric.buildActivity(TaskActivity.class, intent).setup();
        list = screen.get().findViewById(R.id.lv_task);
        // The wrapping adapter counts one footer, so three tasks give a count of 4.
        waitFor("the task list", () -> list.getAdapter().getCount() == rows + 1);   // + footer
    }

    private View row(int i) {
        // The index is a child position, not an adapter position, so it differs from the task
        // index once the list is scrolled.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(i);
    }

    private String button(int i) {
        Button b = row(i).findViewById(R.id.btn_hongbao);
        // Hidden buttons read as "", so collapsed rows compare equal to the empty string.
        return b.getVisibility() == View.VISIBLE ? b.getText().toString().trim() : "";
    }

    private void click(int i) {
        // The same i serves as position and id.
        list.performItemClick(row(i), i, i);
    }

    /** The host installs a package with a launcher activity, or lets an activity take the intents of filter. */
    private void install(String pkg, IntentFilter filter) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // The package is installed first, then given a Main activity carrying the filter; an empty
        // IntentFilter leaves a package that nothing can launch.
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        pm.addIntentFilterForActivity(main, filter);
    }

    private void download(int i) {
        row(i).findViewById(R.id.btn_hongbao).performClick();
        // "安装" replaces the button text once the APK is complete.
        waitFor("the APK", () -> button(i).equals("安装"));
        waitFor("its trackers", () -> server.hits("install").size() == 1);   // none left to reach the next test
    }

    @Test
    public void aTaskRunsFromTheListToTheReward() throws Exception {
        grantPermissions();
        IntentFilter apk = new IntentFilter(Intent.ACTION_VIEW);
        apk.addCategory(Intent.CATEGORY_DEFAULT);
        apk.addDataScheme("content");
        apk.addDataType("application/vnd.android.package-archive");
        install("com.android.packageinstaller", apk);
        // Index 2 of the server's tasks is row 0 on screen, since the rows appear in reverse
        // order; likewise, removing index 0 later affects row 2.
        server.data.getAsJsonArray("tasks").get(2).getAsJsonObject().addProperty("size", 16_000_000);   // to see progress
        TabActivity tab = StartUpTest.startUp();
        String user = StartUpTest.text(tab, R.id.tv_userid).replace("我的ID: ", "");
        tab.findViewById(R.id.tv_startzhuanqian1).performClick();
        // The intent the tab started becomes the task screen's intent.
        open(shadowOf(tab).getNextStartedActivity(), 3);

        // 1. the offered tasks (added newest first) with their icons
        waitFor("the icons", () -> server.hits("view").size() == 3);
        String[] rows = {"快走计步+2.0元", "天天读书+0.8元", "开心消消乐+1.5元"};
        for (int i = 0; i < 3; i++) {
            assertEquals(rows[i], ((TextView) row(i).findViewById(R.id.tv_appname)).getText() + "" + ((TextView) row(i).findViewById(R.id.tv_money)).getText());
            // The TaskItem's bitmap must be the very object the row's ImageView shows.
            Object icon = ((TaskItem) list.getAdapter().getItem(i)).applogo;
            assertNotNull(icon);
            assertSame(icon, ((BitmapDrawable) ((ImageView) row(i).findViewById(R.id.iv_appicon)).getDrawable()).getBitmap());
        }

        // 2. a tap expands its row and collapses the others (the touch point goes into the click URL); download via the redirect
        click(1);
        // Idling lets the expanded row be laid out before the touch.
        row(0);
        // A down and an up at (30, 20), 50 ms apart, form a tap whose point reaches the curl hit
        // as down_x 30 and up_y 20.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 20, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 30, 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", button(1));
        assertEquals("开始任务", button(0));
        row(0).findViewById(R.id.btn_hongbao).performClick();
        Set<String> seen = new HashSet<>();
        // Samples the label for up to 15 s and keeps every value seen, so a passing "下载中：N%" state
        // is caught before "安装".
        for (long end = System.currentTimeMillis() + 15000; !seen.contains("安装") && System.currentTimeMillis() < end; )
            seen.add(button(0));
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.matches("下载中：\\d+%")));
        waitFor("the trackers", () -> server.hits("downloaded").size() == 1);
        // The server's last click id must be the one carried by the apk, download and downloaded
        // hits.
        String click = server.lastClickId(), curl = server.hits("curl").get(0).query;
        assertTrue(curl, curl.contains("\"down_x\":\"30\"") && curl.contains("\"up_y\":\"20\""));
        assertEquals(1, server.hits("click").size());
        for (String kind : new String[]{"apk", "download", "downloaded"})
            assertEquals(kind, click, server.hits(kind).get(0).clickId);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(install.getData().toString().matches("content://cn\\.selsafen\\.zhuanqian\\.fileprovider/files/selsafen/\\w+\\.apk"));
        // The installer receives a read grant, so it can open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // 3. installed by the host: open the app and count down
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        install("com.example.jibu", launcher);
        // A pause and resume make the screen see the newly installed package.
        screen.pause().resume();
        assertEquals("打开并体验 3分钟", button(0));
        row(0).findViewById(R.id.btn_hongbao).performClick();
        assertEquals("com.example.jibu", shadowOf(screen.get()).getNextStartedActivity().getPackage());
        assertEquals("com.example.jibu", prefs.getString("current_packagename", ""));
        // waitingreward holds the start time in milliseconds, stored as a string.
        long started = Long.parseLong(prefs.getString("waitingreward", "0"));
        // The wait is 180 s, so just after the start the label reads 17x seconds.
        waitFor("the countdown", () -> button(0).matches("打开体验中，还余17\\d秒"));

        // 4. three minutes later the reward is claimed
        prefs.edit().putString("waitingreward", String.valueOf(started - 181_000)).commit();
        screen.pause().resume();
        assertEquals("领取奖励", button(0));
        row(0).findViewById(R.id.btn_hongbao).performClick();
        // 2.0 is this task's "+2.0元" reward.
        waitFor("the reward", () -> server.balance(user) == 2.0);
        waitFor("the package list", () -> String.valueOf(server.user(user).packages).contains("com.example.jibu"));
        assertEquals(click, server.hits("finish").get(0).clickId);
        assertEquals("", button(0));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.tv_status).getVisibility());
        assertEquals("YES", prefs.getString("com.example.jibu", ""));
        screen.get().findViewById(R.id.iv_arrow).performClick();
        screen.pause().stop().destroy();
        // Back on the tab, the main balance must refresh to "2.00".
        waitFor("the balance", () -> StartUpTest.text(tab, R.id.tv_remains_value).equals("2.00"));
    }

    @Test
    public void theListLeavesOutInstalledAndDoneTasksButResumesTheCurrentOne() {
        grantPermissions();
        StartUpTest.startUp();
        install("com.example.xiaoxiaole", new IntentFilter());
        install("com.example.jibu", new IntentFilter());
        prefs.edit().putString("com.example.dushu", "YES").putString("current_packagename", "com.example.jibu")
                .putString("waitingreward", String.valueOf(System.currentTimeMillis() - 60_000)).commit();
        // Only one row survives: xiaoxiaole is installed, dushu is marked done, and jibu is
        // installed but is the current task, so it is kept with its countdown.
        open(null, 1);
        assertEquals("快走计步", ((TextView) row(0).findViewById(R.id.tv_appname)).getText().toString());
        assertTrue(button(0), button(0).matches("打开体验中，还余1[12]\\d秒"));
    }

    @Test
    public void aTapOnAScrolledListGivesThePointWithinItsRow() {
        grantPermissions();
        StartUpTest.startUp();
        for (int i = 0; i < 6; i++) {   // more tasks than the screen holds
            // Six copies of task 1 with distinct adID and packagename bring the list to 9 rows.
            JsonObject t = server.data.getAsJsonArray("tasks").get(1).getAsJsonObject().deepCopy();
            t.addProperty("adID", "adx" + i);
            t.addProperty("packagename", "com.example.x" + i);
            server.data.getAsJsonArray("tasks").add(t);
        }
        open(null, 9);
        list.setSelectionFromTop(3, -10);   // row 3 first, its top 10 px above the list's
        row(0);
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Raw y includes the list's screen offset, while offsetLocation brings local y back to
            // 20; with row 3's top 10 px above the list, the point within the row is y 30.
            MotionEvent e = MotionEvent.obtain(0, 0, action, 30, 20 + at[1], 0);
            e.offsetLocation(0, -at[1]);
            list.dispatchTouchEvent(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Row 3's child index is 3 minus the first visible position.
        row(3 - list.getFirstVisiblePosition()).findViewById(R.id.btn_hongbao).performClick();
        waitFor("the click", () -> server.hits("curl").size() == 1);
        String curl = server.hits("curl").get(0).query;
        assertTrue(curl, curl.contains("\"down_x\":\"30\"") && curl.contains("\"down_y\":\"30\""));
        // Waits for every tracker so none is still pending when the next test runs.
        waitFor("its trackers", () -> server.hits("view").size() == 9 && server.hits("install").size() == 1);
    }

    @Test
    public void anAppWithoutLauncherALeftDownloadOrABrokenListCrashNothing() {
        grantPermissions();
        StartUpTest.startUp();
        install("com.example.jibu", new IntentFilter());   // installed, but with nothing to launch
        prefs.edit().putString("current_packagename", "com.example.jibu").commit();
        open(null, 3);
        // Tapping the current task whose app has no launcher starts nothing and must only produce
        // an installed hit.
        row(0).findViewById(R.id.btn_hongbao).performClick();
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        waitFor("its trackers", () -> server.hits("view").size() == 3 && server.hits("installed").size() == 1);

        DownLoadThread left = new DownLoadThread(screen.get(), screen.get().getFilesDir() + "/left.apk", server.base() + "apk/ad1001.apk", "");
        left.setExit();   // left as it starts: not a whole file
        // setExit is called before run, so the download stops at once, and run on the test thread
        // must still post the failure notification.
        left.run();
        NotificationManager nm = screen.get().getSystemService(NotificationManager.class);
        assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(n -> "下载失败！".equals(n.extras.getString(Notification.EXTRA_TITLE))));

        // The header/footer wrapper is peeled off to reach TaskAdapter and its timer.
        TaskAdapter adapter = (TaskAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        screen.get().finish();
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so this shows
        // finish() cancelled the countdown.
        assertThrows(IllegalStateException.class, () -> adapter.m_timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 1000));   // the countdown's timer is gone with the screen

        // /task now answers 200 with a non-JSON body; the new screen must only dismiss its loading
        // dialog.
        server.breakPath("/task", 200, "not json");
        Robolectric.buildActivity(TaskActivity.class).setup();
        waitFor("the dialog to go", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anotherTaskAsksToAbandonTheOldOneUnlessItsDownloadFailed() {
        grantPermissions();
        StartUpTest.startUp();
        open(null, 3);
        server.data.getAsJsonArray("tasks").remove(0);   // 开心消消乐's click now fails (404)
        click(2);
        row(2).findViewById(R.id.btn_hongbao).performClick();
        NotificationManager nm = screen.get().getSystemService(NotificationManager.class);
        waitFor("the failure", () -> shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> "下载失败！".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        // After the failed download the row offers "开始任务" again, and no apk or download hit was
        // made.
        assertEquals("开始任务", button(2));
        assertTrue(server.hits("apk").isEmpty() && server.hits("download").isEmpty());

        click(0);   // no old task left: no question
        assertEquals("开始任务", button(0));
        download(0);
        // Cancel keeps the old download, so row 0 still shows "安装"; confirm abandons it, so row 0
        // collapses and current_packagename is cleared.
        for (int confirm : new int[]{R.id.dialog_button_cancel, R.id.dialog_button_confirm}) {
            click(1);
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals("旧的任务尚未完成，确定要放弃旧任务，开始新任务？", ((TextView) d.findViewById(R.id.dialog_text)).getText().toString());
            d.findViewById(confirm).performClick();
            assertFalse(d.isShowing());
            assertEquals("", button(1));
            assertEquals(confirm == R.id.dialog_button_cancel ? "安装" : "", button(0));
        }
        assertEquals("", prefs.getString("current_packagename", ""));
        // With the old task abandoned, tapping row 1 asks nothing and expands it.
        click(1);
        assertEquals("开始任务", button(1));
    }
}
