/*
 * Tests the screen of rewards earned through apprentices and the list of those apprentices. The
 * screen is opened from the invite screen, and the test checks the progress dialog shown while
 * replies are pending. It also checks each list's content, order and money format against the test
 * server's data, and the two tabs switching. An error reply is tested separately, and so are
 * BrothersS2C rows and ShoutuAdapter sums built by hand.
 */
package cn.selsafen.zhuanqian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import cn.selsafen.zhuanqian.comsg.XnwProgressDialog;
import cn.selsafen.zhuanqian.network.BrothersS2C;
import cn.selsafen.zhuanqian.network.UserInfoS2C;

/** J7: the reward and apprentice lists. */
public class ApprenticesTest extends AppTest {
    /**
     * Builds a fresh row view for the position with no parent and reads the text of one TextView
     * in it.
     */
    private static String row(Adapter adapter, int position, int id) {
        View v = adapter.getView(position, null, null);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void apprenticeScreenListsRewardsAndApprentices() {
        grantPermissions();
        ShareActivity share = InviteFriendsTest.openInvite(StartUpTest.startUp());
        String id = UserInfoS2C.getUserId();
        // The apprentices are server users whose master is the new user; the order of
        // server.users() decides which is get(0) and which is get(1).
        List<String> apprentices = server.users().stream().filter(u -> id.equals(u.master)).map(u -> u.id).collect(Collectors.toList());
        // The credited 4.6 must appear as "4.60" in the balance.
        server.credit(id, 4.6, "试玩");
        share.findViewById(R.id.ll_tudi).performClick();
        // Building the screen from the intent the click started gives it the same extras a real
        // launch would have.
        ShoutuActivity shoutu = Robolectric.buildActivity(ShoutuActivity.class, shadowOf(share).getNextStartedActivity()).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is captured right after setup, before any reply has been handled.
        assertTrue(dialog instanceof XnwProgressDialog); // shown while the reply is awaited
        ListView rewards = shoutu.findViewById(R.id.lv_income), tudis = shoutu.findViewById(R.id.lv_outcome);
        // When the apprentice list has both entries, the replies have been handled and the dialog
        // is expected to be closed.
        waitFor("the lists", () -> tudis.getAdapter().getCount() == 2);
        assertFalse(dialog.isShowing());
        waitFor("the balance", () -> StartUpTest.text(shoutu, R.id.tv_remains_value).equals("4.60"));

        // The newest reward comes first, so the 0.55 reward from the second apprentice is at row 0
        // and the 1.20 reward at row 1.
        assertEquals(2, rewards.getAdapter().getCount()); // newest first
        assertEquals("+0.55元", row(rewards.getAdapter(), 0, R.id.tv_action));
        assertEquals("徒弟" + apprentices.get(1) + " 试玩 天天读书", row(rewards.getAdapter(), 0, R.id.tv_desc));
        assertEquals("+1.20元", row(rewards.getAdapter(), 1, R.id.tv_action));
        assertEquals("ID: " + apprentices.get(0), row(tudis.getAdapter(), 0, R.id.tv_paiming));
        assertEquals("1.20元", row(tudis.getAdapter(), 0, R.id.tv_action));
        assertEquals("0.55元", row(tudis.getAdapter(), 1, R.id.tv_action));

        // The rewards tab is shown by default. Each tab click hides the other list and marks its
        // own tab as selected.
        assertEquals(View.VISIBLE, rewards.getVisibility());
        assertEquals(View.GONE, tudis.getVisibility());
        shoutu.findViewById(R.id.tv_outcome).performClick();
        assertEquals(View.GONE, rewards.getVisibility());
        assertEquals(View.VISIBLE, tudis.getVisibility());
        assertTrue(shoutu.findViewById(R.id.tv_outcome).isSelected());
        shoutu.findViewById(R.id.tv_income).performClick();
        assertEquals(View.VISIBLE, rewards.getVisibility());
        assertTrue(shoutu.findViewById(R.id.tv_income).isSelected());
    }

    @Test
    public void aFailingListIsShownAsAnErrorAndTheDialogGoes() {
        grantPermissions();
        StartUpTest.startUp();
        // breakPath makes the apprentice path answer 500. The toast reads "An error occurred:
        // 500".
        server.breakPath("/brothers/", 500, "server error");
        Robolectric.buildActivity(ShoutuActivity.class).setup();
        waitFor("the dialog to go", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("发生错误：500", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void apprenticeRowsAndListSums() {
        BrothersS2C.tudiclass a = new BrothersS2C.tudiclass(), b = new BrothersS2C.tudiclass();
        a.id = 10002; a.total = "1.2"; a.date = "2024-05-01";
        b.id = 10003; b.total = "0.55"; b.date = "2024-05-03";
        // An apprentice is turned into a row: the id becomes "ID: 10002" in date, the total is
        // formatted to "1.20", the date moves to taskname, and direction is false.
        BrothersS2C.jiangliclass row = new BrothersS2C.jiangliclass(a);
        assertEquals("ID: 10002", row.date);
        assertEquals("1.20", row.reward);
        assertEquals("2024-05-01", row.taskname);
        assertFalse(row.direction);

        ShoutuAdapter adapter = new ShoutuAdapter(RuntimeEnvironment.getApplication());
        // showOutcome returns the sum of the totals: 1.2 + 0.55 = 1.75.
        assertEquals(1.75f, adapter.showOutcome(List.of(a, b)), 1e-6);

        BrothersS2C.jiangliclass r1 = new BrothersS2C.jiangliclass(a), r2 = new BrothersS2C.jiangliclass(b);
        r1.reward = "1.5"; r2.reward = "2";
        // showIncome sums the rewards: 1.5 + 2 = 3.5. The reward "2" is shown as "+2元" because
        // rows print reward text as it is; only the constructor formats it.
        assertEquals(3.5f, adapter.showIncome(List.of(r1, r2)), 1e-6);
        assertEquals("+2元", row(adapter, 1, R.id.tv_action));
    }
}
