/*
 * Tests WeChat binding through the real SDK with no WeChat present. weChatAsked scans the SDK's
 * log tag for a sendReq line, answer feeds a SendAuth.Resp into WXEntryActivity.onResp, and bound
 * compares the stored openid with the server user's. In the first test, binding starts from the 我的
 * list: a refused code only broadcasts USER_BIND_REFRESH, while a good code binds the account,
 * hides tv_bind and clears the row hint. The second reaches WXEntryActivity through the withdraw
 * screen's WeChat mode, which sends the request at once.
 */
package cn.selsafen.zhuanqian;

import static cn.selsafen.zhuanqian.InformationListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import cn.selsafen.zhuanqian.comsg.TabActivity;
import cn.selsafen.zhuanqian.network.UserInfoS2C;
import cn.selsafen.zhuanqian.wxapi.WXEntryActivity;

/** J9: binding WeChat (微信绑定 row; RequestActivity's WeChat path). */
public class WechatBindTest extends AppTest {
    /** The real SDK was asked to send the auth request (it answers false: no WeChat here). */
    static boolean weChatAsked() {
        // A "sendReq" message under the SDK's tag shows the request was handed to it.
        return ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(l -> l.msg.startsWith("sendReq"));
    }

    /** WeChat answers (errCode 0, a code), as the SDK's handleIntent would. */
    static void answer(Activity wx, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        // Only code is set, and the response goes straight to onResp.
        resp.code = code;
        ((WXEntryActivity) wx).onResp(resp);
    }

    static boolean bound(Activity a) {
        // A missing openid reads as "-", so the check fails when nothing was stored.
        return a.getSharedPreferences("userInfo", 0).getString("openid", "-").equals(server.user(UserInfoS2C.getUserId()).openid);
    }

    @Test
    public void weChatsAnswerBindsTheAccount() throws Exception {
        grantPermissions();
        // The phone is set directly on the server user; after forgetUser and a new start-up the
        // account has a phone, yet tv_bind must still show.
        server.user(UserInfoS2C.getUserId(StartUpTest.startUp())).phone = MobileBindTest.PHONE;   // bound before
        forgetUser();
        TabActivity tab = StartUpTest.startUp();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tv_bind).getVisibility());
        Activity mine = openMine(tab);
        rows(mine).performItemClick(null, 0, 0);   // 微信绑定: broadcasts wx_login
        waitFor("the auth request", WechatBindTest::weChatAsked);

        answer(mine, "");   // a code the server refuses: its reply has no data
        waitFor("the refusal", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "USER_BIND_REFRESH".equals(i.getAction())));
        assertFalse(bound(mine));
        answer(mine, "wxcode1");
        // tv_bind turning GONE signals that the good code was bound.
        waitFor("the bind label to go", () -> tab.findViewById(R.id.tv_bind).getVisibility() == View.GONE);
        assertTrue(bound(mine));
        // Once bound, the row's hint is empty.
        assertEquals("", hint(mine, 0));
        rows(mine).performItemClick(null, 0, 0);
        // A second tap on the bound row only shows the toast.
        assertEquals("微信已经绑定！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWithdrawScreensWeChatPathAsksAtOnce() throws Exception {
        grantPermissions();
        TabActivity tab = StartUpTest.startUp();
        tab.findViewById(R.id.tv_request).performClick();
        // start comes from InformationListTest and builds the activity the tab started.
        Activity request = start(tab).get();
        request.findViewById(R.id.btn_weixin).performClick();   // the hidden WeChat pay mode
        // Tapping the first withdraw row in WeChat mode opens WXEntryActivity with tabtype 2 and
        // sends the auth request without the broadcast step.
        request.<ListView>findViewById(R.id.lv_request).performItemClick(null, 0, 0);
        Activity wx = start(request).get();
        assertEquals(2, wx.getIntent().getIntExtra("tabtype", 0));
        assertTrue(weChatAsked());
        answer(wx, "wxcode2");
        // bound reads the same "userInfo" file through the WeChat screen.
        waitFor("the bind", () -> bound(wx));
    }
}
