/*
 * Walks a withdrawal through the app with Robolectric against the stub server held in AppTest's
 * server field: the main tab opens RequestActivity, a submit records the withdrawal, and
 * TixianActivity and then IncomeActivity follow, where the total and balance are checked.
 * Robolectric only records the intents that activities start. Each next activity is therefore
 * built from the recorded intent, and its result is handed back by hand with receiveResult. The
 * second test covers the empty-field toasts and two server refusals. The third checks that the
 * result left by TixianActivity's finish button does not finish RequestActivity, unlike the one
 * from its return button.
 */
package cn.selsafen.zhuanqian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import cn.selsafen.zhuanqian.comsg.TabActivity;
import cn.selsafen.zhuanqian.network.CommonUtils;
import cn.selsafen.zhuanqian.network.UserInfoS2C;
import stubs.StubServer;

/** J4: 申请提现 from the main tab. */
public class WithdrawTest extends AppTest {
    /** The next started activity, which must be of the expected class. */
    static Intent next(Activity a, Class<?> expected) {
        // getNextStartedActivity consumes the latest recorded start intent. If nothing was
        // started, i is null and the next line throws.
        Intent i = shadowOf(a).getNextStartedActivity();
        // Comparing class names makes the test fail with a readable message when a different
        // screen was launched.
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Sets the two fields RequestActivity checks before sending. An empty string in either one
     * gives the toasts asserted in the second test.
     */
    private static void fill(Activity a, String name, String account) {
        ((EditText) a.findViewById(R.id.edt_name)).setText(name);
        ((EditText) a.findViewById(R.id.edt_name_ali)).setText(account);
    }

    /**
     * The button ids name fixed sums, but their text follows the limits the server sends. For
     * example, [2, 8, 20] reads as "2元 8元 20元".
     */
    private static String amounts(Activity a) {
        return StartUpTest.text(a, R.id.btn_20yuan) + " " + StartUpTest.text(a, R.id.btn_50yuan) + " " + StartUpTest.text(a, R.id.btn_100yuan);
    }

    @Test
    public void requestFromTheMainTabEndsOnTheWithdrawalList() {
        grantPermissions();
        TabActivity tab = StartUpTest.startUp();
        // The user id the app got at startup, which keys the stub's records used below.
        String id = UserInfoS2C.getUserId();
        // Twelve yuan of income, so the 2 yuan withdrawal below leaves 10.
        server.credit(id, 12, "试玩 快走计步");
        // The stub answers GET withdrawlimit with this entry of its data, which it reads afresh
        // for each request. Adding it now changes what RequestActivity loads.
        server.data.add("withdrawLimits", JsonParser.parseString("[2, 8, 20]"));
        tab.findViewById(R.id.ll_request).performClick();   // the row beside its text
        Intent toRequest = next(tab, RequestActivity.class);
        // Built from the tab's own intent, so it gets whatever extras the tab passed.
        RequestActivity request = Robolectric.buildActivity(RequestActivity.class, toRequest).setup().get();
        // The limits arrive asynchronously, and waitFor polls until the buttons show them.
        waitFor("the limits", () -> amounts(request).equals("2元 8元 20元"));
        assertTrue(request.findViewById(R.id.btn_20yuan).isSelected());   // preselected: its 2元 is sent

        fill(request, "张三", "a@b.cn");
        View submit = request.findViewById(R.id.btn_tixian);
        submit.performClick();
        // The button is disabled while the request is out. Its return to enabled marks that the
        // answer was handled.
        assertFalse(submit.isEnabled());
        waitFor("the answer", submit::isEnabled);
        // The first and only withdrawal of this user. "pending" is the record's default status.
        StubServer.Withdrawal w = server.user(id).withdrawals.get(0);
        assertEquals("张三 a@b.cn pending 2.0", w.name + " " + w.account + " " + w.status + " " + w.withdraw);
        // 12 credited minus 2 withdrawn gives 10. A pending withdrawal counts against the balance;
        // only a failed one does not.
        assertEquals(10.0, server.balance(id), 1e-9);

        Intent toTixian = next(request, TixianActivity.class);
        // The amount travels to TixianActivity as a float extra.
        assertEquals(2.0f, toTixian.getFloatExtra("mwithdraw", 0), 0);
        TixianActivity tixian = Robolectric.buildActivity(TixianActivity.class, toTixian).setup().get();
        // The return button sets TixianActivity's result. receiveResult then delivers it to
        // RequestActivity as the system would, and RequestActivity finishes.
        tixian.findViewById(R.id.bt_return).performClick();
        shadowOf(request).receiveResult(toTixian, shadowOf(tixian).getResultCode(), shadowOf(tixian).getResultIntent());
        assertTrue(request.isFinishing());
        // RequestActivity's result reaches the tab, which answers by starting IncomeActivity.
        shadowOf(tab).receiveResult(toRequest, shadowOf(request).getResultCode(), shadowOf(request).getResultIntent());
        IncomeActivity income = Robolectric.buildActivity(IncomeActivity.class, next(tab, IncomeActivity.class)).setup().get();
        assertEquals("提现请求已经提交，请等待24小时！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, income.findViewById(R.id.lv_outcome).getVisibility());
        // "2.00" and "10.00" are the stub's withdrawn total and remaining balance, shown with two
        // decimals.
        waitFor("the withdrawal total", () -> StartUpTest.text(income, R.id.tv_outcome_value).equals("2.00"));
        waitFor("the balance", () -> StartUpTest.text(income, R.id.tv_remains_value).equals("10.00"));

        // A fresh RequestActivity shows the name typed into the first one, so that value outlives
        // the instance.
        RequestActivity again = Robolectric.buildActivity(RequestActivity.class, toRequest).setup().get();
        assertEquals("张三", StartUpTest.text(again, R.id.edt_name));
    }

    @Test
    public void emptyFieldsAndServerRefusalsAreAnswered() throws Exception {
        grantPermissions();
        StartUpTest.startUp();
        // Only 3 yuan, below every default amount.
        server.credit(UserInfoS2C.getUserId(), 3, "试玩");
        server.data.add("withdrawLimits", JsonParser.parseString("[1, 10]"));   // not three: the defaults stay
        RequestActivity request = Robolectric.buildActivity(RequestActivity.class).setup().get();
        View submit = request.findViewById(R.id.btn_tixian);
        // Each empty field gets its own toast, and the name is tested before the account.
        fill(request, "", "a@b.cn");
        submit.performClick();
        assertEquals("请输入您的真实姓名！", ShadowToast.getTextOfLatestToast());
        fill(request, "张三", "");
        submit.performClick();
        assertEquals("请输入您的支付宝账号！", ShadowToast.getTextOfLatestToast());

        fill(request, "张三", "a@b.cn");
        submit.performClick();   // 5 preselected, above the 3 yuan balance
        // The stub refuses with errcode 10011 because 5 exceeds the 3 yuan balance.
        waitFor("the answer", submit::isEnabled);
        assertEquals("您的余额不足！", ShadowToast.getTextOfLatestToast());
        assertEquals("5元 30元 100元", amounts(request));

        server.reset();   // the server no longer knows the user: another errcode
        // With no such user, the stub answers errcode 40001, and the app shows its generic
        // message.
        submit.performClick();
        waitFor("the answer", submit::isEnabled);
        assertEquals("未知错误，请联系客服！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyTixiansReturnPassesTheRequestOn() {
        // Built alone, with no intent and with empty fields.
        TixianActivity tixian = Robolectric.buildActivity(TixianActivity.class).setup().get();
        // TixianActivity checks the name itself.
        tixian.findViewById(R.id.bt_withdraw).performClick();
        assertEquals("请输入您的真实姓名！", ShadowToast.getTextOfLatestToast());
        tixian.findViewById(R.id.bt_finish).performClick();
        assertTrue(tixian.isFinishing());
        RequestActivity request = Robolectric.buildActivity(RequestActivity.class).setup().get();
        // The result code left by the finish button is passed straight to onActivityResult under
        // request_TIXIAN.
        request.onActivityResult(CommonUtils.request_TIXIAN, shadowOf(tixian).getResultCode(), null);
        assertFalse(request.isFinishing());
    }
}
