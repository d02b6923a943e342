/*
 * Tests the two-tab screen. Clicking main_layout and bangong_layout is checked with
 * assertSelected, which compares icon resource ids, background and text colours, and which single
 * fragment is left unhidden. assertEachTabFillsItsOwnViews finds the MainFragment and
 * InformationFragment views and checks that each shows the notice, balance and id in its own
 * format. For example, a credit of 3.6 reads "3.60" on the main tab and "3.6" on 我的. A further
 * test checks that the permission requested with code 18 is not requested again after a denial,
 * and that recreation leaves exactly one MainFragment.
 */
package cn.selsafen.zhuanqian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import cn.selsafen.zhuanqian.comsg.InformationFragment;
import cn.selsafen.zhuanqian.comsg.MainFragment;
import cn.selsafen.zhuanqian.comsg.TabActivity;
import cn.selsafen.zhuanqian.network.UserInfoS2C;

/** J14: the 首页/我的 tabs, each filling its own views; the first back press asks for a second (which would exit). */
public class TabNavigationTest extends AppTest {
    @Test
    public void tabsSwitchAndTheFirstBackPressAsksAgain() throws Exception {
        grantPermissions();
        TabActivity tab = StartUpTest.restartWithBalance(3.6);
        assertSelected(tab, true);
        tab.findViewById(R.id.bangong_layout).performClick();
        assertSelected(tab, false);
        tab.findViewById(R.id.main_layout).performClick();
        assertSelected(tab, true);
        assertEachTabFillsItsOwnViews(tab);

        // Only one back press is sent: it must raise the toast and leave the activity running.
        tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出系统", ShadowToast.getTextOfLatestToast());
        assertFalse(tab.isFinishing());
    }

    @Test
    public void mineOpenedFirstThenItsMainTabFillsItsOwnViews() throws Exception {
        grantPermissions();
        // 我的 is reached first and the main tab only afterwards, so the main tab's views are filled
        // after the other tab already exists.
        Activity mine = InformationListTest.openMine(StartUpTest.restartWithBalance(3.6));
        mine.findViewById(R.id.main_layout).performClick();
        // Runs the fragment switch posted by the click before the wait begins.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the notice", () -> mine.findViewById(R.id.ll_claim).getVisibility() == View.VISIBLE);
        assertEachTabFillsItsOwnViews(mine);
    }

    @Test
    public void aDeniedPermissionIsAskedOnceAndARecreatedScreenKeepsOneMainTab() {
        // Without grantPermissions, TabActivity asks on its own during setup.
        ActivityController<TabActivity> c = Robolectric.buildActivity(TabActivity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
        assertEquals(18, asked.requestCode);
        c.get().onRequestPermissionsResult(18, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // After a pause and resume, the last request must still be the very same object, which
        // shows that no second request was made.
        c.pause().resume();   // back from the prompt
        assertSame(asked, shadowOf(c.get()).getLastRequestedPermission());

        c.recreate();   // e.g. a rotation: the system puts the fragments back
        // The idle lets the restored fragment transactions run before counting; a second
        // MainFragment added beside the restored one would make the count 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, c.get().getFragmentManager().getFragments().stream().filter(f -> f instanceof MainFragment).count());
    }

    /**
     * Picks each tab's root view by fragment type; if either fragment is absent, its view stays
     * null and text() throws.
     */
    private static void assertEachTabFillsItsOwnViews(Activity a) {
        View main = null, mine = null;
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (f instanceof MainFragment) main = f.getView();
            if (f instanceof InformationFragment) mine = f.getView();
        }
        String id = UserInfoS2C.getUserId();
        assertEquals(server.data.getAsJsonObject("notice").get("title").getAsString(), UpgradeTest.text(main, R.id.tv_title));
        assertEquals("3.60", UpgradeTest.text(main, R.id.tv_remains_value));
        assertEquals("我的ID: " + id, UpgradeTest.text(main, R.id.tv_userid));
        assertEquals("我的", UpgradeTest.text(mine, R.id.tv_title));
        // The 我的 tab shows the balance unpadded, "3.6" rather than "3.60".
        assertEquals("3.6", UpgradeTest.text(mine, R.id.tv_remains_value));
        assertEquals("ID: " + id, UpgradeTest.text(mine, R.id.tv_userid));
    }

    private static void assertSelected(TabActivity tab, boolean main) {
        // Idles first so the click's posted fragment switch and view updates have run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main ? R.drawable.h2 : R.drawable.h1, icon(tab, R.id.iv_main));
        assertEquals(main ? R.drawable.m1 : R.drawable.m2, icon(tab, R.id.iv_information));
        int on = tab.getColor(R.color.colorLine), off = tab.getColor(R.color.unselectionbg);
        // The backgrounds must be plain ColorDrawables; any other drawable fails the cast.
        assertEquals(main ? on : off, ((ColorDrawable) tab.findViewById(R.id.main_layout).getBackground()).getColor());
        assertEquals(main ? off : on, ((ColorDrawable) tab.findViewById(R.id.bangong_layout).getBackground()).getColor());
        on = tab.getColor(R.color.selectioncolor);
        off = tab.getColor(R.color.unselectioncolor);
        assertEquals(main ? on : off, ((TextView) tab.findViewById(R.id.main_textview)).getCurrentTextColor());
        assertEquals(main ? off : on, ((TextView) tab.findViewById(R.id.newphone_textview)).getCurrentTextColor());
        // Exactly one fragment may be unhidden, and it must be the selected tab's.
        List<Fragment> shown = tab.getFragmentManager().getFragments().stream()
                .filter(f -> !f.isHidden()).collect(Collectors.toList());
        assertEquals(1, shown.size());
        assertEquals(main ? MainFragment.class : InformationFragment.class, shown.get(0).getClass());
    }

    private static int icon(TabActivity tab, int id) {
        // Compares icons by the resource id Robolectric recorded for the shown drawable, not by
        // bitmap.
        return shadowOf(((ImageView) tab.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
