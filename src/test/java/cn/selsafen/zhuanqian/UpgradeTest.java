/*
 * Tests the upgrade offer. popup waits for the app's latest PopupWindow and returns its content
 * view. The first test registers an installer activity for APK view intents and starts up; it then
 * checks the offered version text, records every label the OK button takes during the download,
 * and expects a FileProvider install intent with the button reset to "立即升级". The second test edits
 * the server's version data: 1.0.7 is answered as already the latest with no popup, while 1.0.6
 * with needUpdate is offered with its cancel button gone.
 */
package cn.selsafen.zhuanqian;

import static cn.selsafen.zhuanqian.InformationListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.text.*;
import android.view.View;
import android.widget.*;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

/** J2: the upgrade offer (main tab start-up, 检查更新 row). */
public class UpgradeTest extends AppTest {
    static final String APK = "application/vnd.android.package-archive";
    final Application app = RuntimeEnvironment.getApplication();

    View popup() {
        waitFor("the popup", () -> shadowOf(app).getLatestPopupWindow() != null);
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    static String text(View p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    @Test
    public void aNewVersionIsOfferedDownloadedAndInstalled() throws Exception {
        // The installer gets a filter for APK views, so the install intent has an activity to
        // resolve to.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallStart");
        IntentFilter apk = new IntentFilter(Intent.ACTION_VIEW);
        apk.addCategory(Intent.CATEGORY_DEFAULT);
        apk.addDataType(APK);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, apk);
        grantPermissions();
        StartUpTest.startUp();

        View p = popup();
        assertEquals("发现新版本：V1.0.8", text(p, R.id.tv_version));
        assertEquals("1. 新增试玩任务\n2. 修复已知问题", text(p, R.id.tv_desc));
        assertEquals(View.VISIBLE, p.findViewById(R.id.btn_cancel).getVisibility());
        Button ok = p.findViewById(R.id.btn_ok);
        List<String> shown = new ArrayList<>();
        // The watcher keeps every label the button takes, because by the end the button is back to
        // "立即升级" and the progress text is gone.
        ok.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        ok.performClick();
        waitFor("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();   // a FileProvider URI
        // Type and authority are joined so one assertion checks both.
        assertEquals(APK + " cn.selsafen.zhuanqian.fileprovider", install.getType() + " " + install.getData().getAuthority());
        assertTrue(shown.toString(), shown.get(0).matches("下载进度：\\d+%"));
        assertEquals("立即升级", ok.getText().toString());
    }

    @Test
    public void onlyADifferentVersionIsOffered() throws Exception {
        JsonObject version = server.data.getAsJsonObject("version");
        version.addProperty("latest_version", "1.0.7");
        grantPermissions();
        Activity mine = openMine(StartUpTest.startUp());
        // rows and openMine come from InformationListTest by static import.
        rows(mine).performItemClick(null, 4, 4);   // 检查更新
        waitFor("the answer", () -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getLatestPopupWindow());   // nor did the main tab offer one

        version.addProperty("latest_version", "1.0.6");   // older, but different: offered
        // With needUpdate set, the popup's cancel button is GONE.
        version.addProperty("needUpdate", true);
        rows(mine).performItemClick(null, 4, 4);
        View p = popup();
        assertEquals("发现新版本：V1.0.6", text(p, R.id.tv_version));
        assertEquals(View.GONE, p.findViewById(R.id.btn_cancel).getVisibility());
    }
}
