/*
 * Tests the 我的 list in InformationActivity and provides helpers for other tests. start builds
 * whatever activity the last click started, openMine reaches the list from the main tab, rows and
 * hint read the list, and started names the next started activity. One test follows the list
 * through a completed withdrawal request back to the tab, which then opens IncomeActivity on its
 * outcome list. The other checks how the bind hints react to stored user data.
 */
package cn.selsafen.zhuanqian;

import static cn.selsafen.zhuanqian.network.CommonUtils.result__REQUEST;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import cn.selsafen.zhuanqian.comsg.TabActivity;
import cn.selsafen.zhuanqian.network.UserInfoS2C;

/** J10: the 我的 list (main tab's 我的 entry; InformationActivity). */
public class InformationListTest extends AppTest {
    /** Builds the activity the last click started. */
    static ActivityController<? extends Activity> start(Activity from) throws Exception {
        // getNextStartedActivity consumes the recorded intent, so each started activity can be
        // built once and a later call sees the next one.
        Intent i = shadowOf(from).getNextStartedActivity();
        // The class is loaded by name from the intent's component, and the intent itself is passed
        // so its extras reach the new activity; setup takes it to resumed.
        return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
    }

    static Activity openMine(TabActivity tab) throws Exception {
        tab.findViewById(R.id.ll_information).performClick();
        return start(tab).get();
    }

    static ListView rows(Activity a) {
        return a.findViewById(R.id.lv_information);
    }

    /** Row i's hint as the list draws it ("" when hidden). */
    static String hint(Activity a, int i) {
        // getView with a null convertView builds a fresh row, so the hint follows the current data
        // even if the list has not redrawn.
        TextView t = rows(a).getAdapter().getView(i, null, rows(a)).findViewById(R.id.tv_desc);
        // A visible hint drawn in color_redLine gets " red" appended, e.g. "+0.5元 red". Any other
        // color adds nothing, and a hidden hint yields "".
        return t.getVisibility() == View.VISIBLE ? t.getText() + (t.getCurrentTextColor() == a.getColor(R.color.color_redLine) ? " red" : "") : "";
    }

    static String started(Activity a) {
        // The short class name is relative to the package, e.g. ".InformationActivity"; like
        // start, this consumes the intent.
        return shadowOf(a).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void mineListShowsRowsBalanceAndClosesToTheWithdrawals() throws Exception {
        grantPermissions();
        // The balance set here, 1.5, is expected as it stands in tv_remains_value below.
        TabActivity tab = StartUpTest.restartWithBalance(1.5);
        tab.findViewById(R.id.iv_home).performClick();
        assertEquals(".InformationActivity", started(tab));
        Activity mine = openMine(tab);
        assertEquals("1.5", StartUpTest.text(mine, R.id.tv_remains_value));
        String labels = "";
        for (int i = 0; i < rows(mine).getCount(); i++)
            labels += ((InformationItem) rows(mine).getItemAtPosition(i)).action + hint(mine, i) + ",";
        // Rows in order, each action followed by its hint; both bind rows show the red +0.5元 hint.
        assertEquals("微信绑定+0.5元 red,手机绑定+0.5元 red,我的收徒,联系我们QQ: 123456789,检查更新,", labels);
        // Position 2 is 我的收徒, which starts ShoutuActivity.
        rows(mine).performItemClick(null, 2, 2);
        assertEquals(".ShoutuActivity", started(mine));

        mine.findViewById(R.id.tv_information_request).performClick();
        // peek leaves the intent in place for started, and the object is kept so the result can be
        // delivered against it.
        Intent request = shadowOf(mine).peekNextStartedActivity();
        assertEquals(".RequestActivity", started(mine));
        // Delivering result__REQUEST makes the list finish. Its result code is then handed to the
        // tab, as if the list had returned.
        shadowOf(mine).receiveResult(request, result__REQUEST, new Intent());   // the withdrawal went through
        assertTrue(mine.isFinishing());
        shadowOf(tab).receiveResult(mine.getIntent(), shadowOf(mine).getResultCode(), null);
        Intent list = shadowOf(tab).peekNextStartedActivity();
        assertEquals(".IncomeActivity", started(tab));
        // The tab opens IncomeActivity with displaylist set to outcome.
        assertEquals("outcome", list.getStringExtra("displaylist"));
    }

    @Test
    public void rowHintsFollowTheBindChecks() {
        Activity a = Robolectric.buildActivity(InformationActivity.class).setup().get();
        a.getSharedPreferences("userInfo", 0).edit().putString("unionid", "u1").commit();   // a unionid alone counts
        assertEquals("", hint(a, 0));
        UserInfoS2C.createUserInfoS2C("{\"id\":\"7\",\"phone\":\"1380013800\"}");   // 10 digits: no phone
        assertEquals("+0.5元 red", hint(a, 1));
        UserInfoS2C.setPhone("13800138000");
        assertEquals("", hint(a, 1));
        // With the phone bound, tapping row 1 only toasts and starts nothing.
        rows(a).performItemClick(null, 1, 1);
        assertEquals("手机已经绑定！", getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
