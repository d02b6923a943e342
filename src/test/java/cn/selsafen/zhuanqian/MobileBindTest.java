/*
 * Binds a phone in MobileActivity against the stub server. askCode asks for an SMS code and waits
 * until a new code is issued and the button counts down; bind submits a code and waits for the
 * expected toast. The first test reaches the screen through the 我的 list, binds, checks the server
 * record and the broadcasts, then returns to the list. The second walks through the missing-input
 * toasts, the end of the countdown, and the timeout, wrong-code and unknown-user answers.
 */
package cn.selsafen.zhuanqian;

import static cn.selsafen.zhuanqian.InformationListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import cn.selsafen.zhuanqian.comsg.TabActivity;
import cn.selsafen.zhuanqian.network.UserInfoS2C;

/** J8: binding a phone with the SMS code (MobileActivity). */
public class MobileBindTest extends AppTest {
    /**
     * server.smsCode reads back the code issued for this number.
     */
    static final String PHONE = "13800138000";

    /** Types the text (phone for 获取验证码, else the code) and clicks. */
    static void click(Activity a, int id, String text) {
        // Only bt_verify takes its text in edt_mobile; any other id gets it typed into edt_verify.
        // A null text clicks without typing and keeps what is there.
        if (text != null) ((EditText) a.findViewById(id == R.id.bt_verify ? R.id.edt_mobile : R.id.edt_verify)).setText(text);
        a.findViewById(id).performClick();
    }

    /** 获取验证码: waits for the new code and the countdown on the button. */
    static String askCode(MobileActivity m) {
        // The code issued before the click; comparing against it tells a newly issued code from an
        // old one.
        String old = server.smsCode(PHONE);
        click(m, R.id.bt_verify, PHONE);
        // The button is already disabled when the click returns, before any server answer.
        assertFalse(m.findViewById(R.id.bt_verify).isEnabled());
        // "59" is the first countdown value the button shows.
        waitFor("59", () -> StartUpTest.text(m, R.id.bt_verify).equals("59") && !server.smsCode(PHONE).equals(old));
        return server.smsCode(PHONE);
    }

    static void bind(MobileActivity m, String code, String answer) {
        click(m, R.id.btn_bind, code);
        waitFor(answer, () -> answer.equals(getTextOfLatestToast()));
    }

    @Test
    public void theIssuedCodeBindsThePhone() throws Exception {
        grantPermissions();
        TabActivity tab = StartUpTest.startUp();
        click(tab, R.id.tv_bind, null);   // the main tab's 绑定 label is one way in
        assertEquals(".MobileActivity", started(tab));
        click(tab, R.id.ll_information, null);
        ActivityController<? extends Activity> mine = start(tab);
        rows(mine.get()).performItemClick(null, 1, 1);   // 手机绑定
        // The list is paused while MobileActivity is in front and resumed later, so it rereads the
        // binding.
        mine.pause();
        ActivityController<? extends Activity> mc = start(mine.get());
        MobileActivity m = (MobileActivity) mc.get();
        bind(m, askCode(m), "正确绑定!");
        assertTrue(m.isFinishing());
        mc.pause().stop().destroy();
        assertEquals(PHONE, server.user(UserInfoS2C.getUserId()).phone);
        // Both refresh actions must be among the broadcasts sent through the application; other
        // broadcasts may also be present.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().map(Intent::getAction)
                .toList().containsAll(List.of("USER_BIND_REFRESH", "USER_DATA_REFRESH")));

        mine.resume();   // back on the list
        // After resuming, row 1 has lost its hint.
        assertEquals("", hint(mine.get(), 1));
        rows(mine.get()).performItemClick(null, 1, 1);
        assertEquals("手机已经绑定！", getTextOfLatestToast());
        assertNull(shadowOf(tab).getNextStartedActivity());
    }

    @Test
    public void eachAnswerOfTheServerIsShown() throws Exception {
        grantPermissions();
        StartUpTest.startUp();
        ActivityController<MobileActivity> mc = Robolectric.buildActivity(MobileActivity.class).setup();
        MobileActivity m = mc.get();
        // A null text leaves edt_mobile empty, which gives the missing-number toast.
        click(m, R.id.bt_verify, null);
        assertEquals("请输入您的手机号！", getTextOfLatestToast());
        // The first code is kept; once a newer code has been asked for, binding with it answers
        // 验证码超时.
        String old = askCode(m);
        click(m, R.id.btn_bind, "");
        assertEquals("请输入验证码！", getTextOfLatestToast());
        m.remain_seconds = 1;   // skips the rest of the minute: the next tick reaches 0
        waitFor("the button again", () -> m.findViewById(R.id.bt_verify).isEnabled());
        assertEquals("获取验证码", StartUpTest.text(m, R.id.bt_verify));
        askCode(m);
        bind(m, old, "验证码超时!");
        // "0" was never issued, so the answer is 验证码错误.
        bind(m, "0", "验证码错误!");
        server.reset();   // the server no longer knows the user: other answers show its message
        bind(m, "1", "发生错误：invalid user id");
        mc.pause().stop().destroy();
    }
}
