/*
 * Checks the popup that PopupManager.freshmantask_show opens over the lv_information list of
 * InformationActivity. Its logo must hold a real bitmap. Cancel must dismiss it and start nothing,
 * and ok must dismiss it and start WXEntryActivity.
 */
package cn.selsafen.zhuanqian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import cn.selsafen.zhuanqian.comsg.PopupManager;

/** J17: the freshman popup of test builds. */
@RunWith(RobolectricTestRunner.class)
public class FreshmanPopupTest {
    static PopupWindow show(Activity a) {
        PopupManager.freshmantask_show(a, a.findViewById(R.id.lv_information));
        // Robolectric records each PopupWindow shown in the application, so the latest one is the
        // popup just opened; nothing else may be shown between the two calls.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void okOpensTheWeChatEntry() {
        Activity a = Robolectric.buildActivity(InformationActivity.class).setup().get();
        PopupWindow p = show(a);
        ImageView logo = p.getContentView().findViewById(R.id.iv_logo);
        assertTrue(((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() > 0);
        p.getContentView().findViewById(R.id.btn_cancel).performClick();
        assertFalse(p.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());

        // Shown a second time so that ok is tried on a popup that is showing; p now holds whatever
        // popup was shown last.
        p = show(a);
        assertTrue(p.isShowing());
        p.getContentView().findViewById(R.id.btn_ok).performClick();
        assertFalse(p.isShowing());
        assertEquals(".wxapi.WXEntryActivity", InformationListTest.started(a));
    }
}
