/*
 * Drives IncomeActivity against the stub server. The first test seeds rewards and withdrawals for
 * the started-up user, then checks the income list, the outcome list reached through tv_outcome,
 * and the three totals as the activity renders them. The second test breaks the withdrawal path
 * and expects the progress dialog to close and a toast carrying the HTTP status. The third parses
 * OutcomeS2C JSON directly and checks how IncomeS2C.taskdetail shows an unknown paytype, a
 * negative amount and an unknown status.
 */
package cn.selsafen.zhuanqian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import cn.selsafen.zhuanqian.comsg.TabActivity;
import cn.selsafen.zhuanqian.comsg.XnwProgressDialog;
import cn.selsafen.zhuanqian.network.IncomeS2C;
import cn.selsafen.zhuanqian.network.NetManager;
import cn.selsafen.zhuanqian.network.OutcomeS2C;
import cn.selsafen.zhuanqian.network.UserInfoS2C;
import stubs.StubServer;

/** J5: 收支明细. */
public class IncomeHistoryTest extends AppTest {
    /** A withdrawal posted to the stand-in as the app posts it. */
    private static void withdraw(String id, String paytype, int amount) throws Exception {
        // Posts the fields as a form body straight to the income/withdraw path of the stub server,
        // so the withdrawal exists before the activity loads.
        URLConnection c = new URL(server.base() + "income/withdraw").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("id=" + id + "&username=李四&receive_account=a@b.cn&paytype=" + paytype + "&amount=" + amount).getBytes(UTF_8));
        // Asking for the response stream is what sends the request and waits for the reply; the
        // answer is discarded unread.
        c.getInputStream().close();
    }

    /**
     * Flattens a list into three strings per row: tv_action, tv_paiming and tv_desc, in that
     * order. Each row view is built fresh by the adapter, so rows the ListView never laid out are
     * still read.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            for (int v : new int[]{R.id.tv_action, R.id.tv_paiming, R.id.tv_desc})
                rows.add(((TextView) row.findViewById(v)).getText().toString());
        }
        return rows;
    }

    @Test
    public void historyListsRewardsAndWithdrawalsWithTotals() throws Exception {
        grantPermissions();
        TabActivity tab = StartUpTest.startUp();
        String id = UserInfoS2C.getUserId();
        // Seeded totals are income 12 + 1.5 = 13.50 and outcome 1 + 2 + 3 = 6.00, which
        // tv_income_value and tv_outcome_value are expected to show below.
        server.credit(id, 12, "试玩 开心消消乐");
        server.credit(id, 1.5, "试玩 天天读书");
        withdraw(id, "alipay", 1);
        withdraw(id, "alipay", 2);
        withdraw(id, "wechart", 3);
        List<StubServer.Withdrawal> ws = server.user(id).withdrawals;
        // The outcome rows below show index 0 as the 1元 alipay withdrawal, now 支付成功, and index 1
        // as the 2元 one, failed with a reason. The 3元 wechart one keeps its first status, shown as
        // 审核中.
        server.setWithdrawStatus(ws.get(0).id, "finish", "");
        server.setWithdrawStatus(ws.get(1).id, "failed", "账号有误");

        tab.findViewById(R.id.ll_income).performClick();
        // The activity is built from the intent that WithdrawTest.next takes after the ll_income
        // click, so it gets the extras the tab set.
        IncomeActivity income = Robolectric.buildActivity(IncomeActivity.class, WithdrawTest.next(tab, IncomeActivity.class)).setup().get();
        // The progress dialog is already up when setup returns. The waits then last until it
        // closes, meaning both lists have loaded, and until the balance text arrives.
        assertTrue(ShadowDialog.getLatestDialog() instanceof XnwProgressDialog);
        waitFor("both lists", () -> !ShadowDialog.getLatestDialog().isShowing());
        waitFor("the balance", () -> StartUpTest.text(income, R.id.tv_remains_value).equals("9.50"));

        ListView lvIncome = income.findViewById(R.id.lv_income), lvOutcome = income.findViewById(R.id.lv_outcome);
        assertEquals(View.VISIBLE, lvIncome.getVisibility());
        assertEquals(View.GONE, lvOutcome.getVisibility());
        // Reward rows show reportdt in this pattern and in the default time zone, so the expected
        // strings are built the same way instead of being written out.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<StubServer.Reward> rs = server.user(id).rewards;
        // Newest first: the 1.5 reward, credited second, heads the list. Each row reads as the
        // amount with + and 元, then the description, then the time.
        assertEquals(List.of("+1.5元", "试玩 天天读书", f.format(new Date(rs.get(1).reportdt)), "+12.0元", "试玩 开心消消乐", f.format(new Date(rs.get(0).reportdt))), rows(lvIncome));
        assertEquals("13.50", StartUpTest.text(income, R.id.tv_income_value));

        income.findViewById(R.id.tv_outcome).performClick();
        assertEquals(View.GONE, lvIncome.getVisibility());
        assertEquals(View.VISIBLE, lvOutcome.getVisibility());
        // Also newest first. wechart becomes 微信 and alipay becomes 支付宝. The status becomes 审核中,
        // 支付失败 with the reason in brackets, or 支付成功.
        assertEquals(List.of("3.0元", "微信提现(李四)", "审核中", "2.0元", "支付宝提现(李四)", "支付失败(账号有误)", "1.0元", "支付宝提现(李四)", "支付成功"), rows(lvOutcome));
        assertEquals("6.00", StartUpTest.text(income, R.id.tv_outcome_value));
    }

    @Test
    public void aFailingListIsShownAsAnErrorAndTheDialogGoes() {
        grantPermissions();
        StartUpTest.startUp();
        // Requests matching /withdraw/ now get a 500 with this body. The toast shows the status
        // code after 发生错误：, not the body.
        server.breakPath("/withdraw/", 500, "server error");
        Robolectric.buildActivity(IncomeActivity.class).setup();
        waitFor("the dialog to go", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("发生错误：500", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherPaytypesAndStatusesAreShownAsGiven() {
        // The first detail has a paytype that is neither alipay nor wechart, a failed status and a
        // negative amount; the second has a status that is not mapped.
        List<OutcomeS2C.outcomedetail> data = new Gson().fromJson("{data:[{name:'王五',paytype:'bank',status:'failed',withdraw:-4},"
                + "{name:'王五',paytype:'alipay',status:'refund',withdraw:2}]}", OutcomeS2C.class).data;
        IncomeS2C.taskdetail bank = new IncomeS2C.taskdetail(data.get(0)), other = new IncomeS2C.taskdetail(data.get(1));
        // An unmapped paytype is printed as it stands before the name, failed still maps to 支付失败,
        // and -4 is shown as 4.0, its magnitude.
        assertEquals("bank(王五) 支付失败 4.0", bank.taskname + " " + bank.desc + " " + bank.income);
        // An unmapped status is shown as its raw value with a $ prefix.
        assertEquals("$refund", other.desc);
    }
}
