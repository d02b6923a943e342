/*
 * Exercises BrowserJS, the object BrowserActivity registers on its WebView, by calling its methods
 * directly as page script would. One test covers toasts, the SMS intent and dialling, which starts
 * nothing until CALL_PHONE is granted. One checks that each public method carries
 * @JavascriptInterface, without which the platform hides it from page script. One follows how
 * iwantbackspace and iignorebackspace steer the back key.
 */
package cn.selsafen.zhuanqian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import cn.selsafen.zhuanqian.comsg.BrowserActivity;
import cn.selsafen.zhuanqian.comsg.BrowserJS;

/** J13: BrowserJS as the pages of the in-app browser reach it. */
public class PageBridgeTest extends AppTest {
    @Test
    public void pageToastsTextsAndDialsThroughMyObjAndNaive() {
        BrowserActivity b = NoticeBrowserTest.openNotice();
        NoticeBrowserTest.pageLoads(b);
        BrowserJS js = (BrowserJS) shadowOf(NoticeBrowserTest.web(b)).getJavascriptInterface("myObj");
        assertNotNull(js);
        // The same object is registered under both names, myObj and naive.
        assertSame(js, shadowOf(NoticeBrowserTest.web(b)).getJavascriptInterface("naive"));

        js.toastWith("任务已领取");
        assertEquals("任务已领取", ShadowToast.getTextOfLatestToast());
        js.sms("10086", "CXYE");
        Intent sms = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("CXYE", sms.getStringExtra("sms_body"));
        js.dial("10010");
        // Without CALL_PHONE, dial starts nothing and does not throw.
        assertNull(shadowOf(b).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        js.dial("10010");
        Intent call = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10010", call.getDataString());
    }

    @Test
    public void everyPublicMethodIsExposedToPages() {
        // getDeclaredMethods lists only methods declared on BrowserJS itself, so public methods it
        // inherits are not checked.
        for (Method m : BrowserJS.class.getDeclaredMethods())
            if (Modifier.isPublic(m.getModifiers()))
                assertTrue(m.getName(), m.isAnnotationPresent(JavascriptInterface.class));
    }

    private static void back(BrowserActivity b) {
        // Sends only the key-down of back; the assertions show that the activity acts on it alone.
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyFollowsWhatThePageAsked() {
        BrowserActivity b = NoticeBrowserTest.openNotice();
        WebView w = NoticeBrowserTest.web(b);
        ShadowWebView s = shadowOf(w);
        BrowserJS js = (BrowserJS) s.getJavascriptInterface("myObj");
        NoticeBrowserTest.pageLoads(b);
        js.iwantbackspace(0);
        back(b); // no page to go back to: left to onBackKeyDown
        assertFalse(b.isFinishing());
        s.getWebViewClient().shouldOverrideUrlLoading(w, server.base() + "page2.html");
        NoticeBrowserTest.pageLoads(b);
        // With a page in history, iwantbackspace(0) makes back call goBack once.
        js.iwantbackspace(0);
        back(b);
        assertEquals(1, s.getGoBackInvocations());
        // After iignorebackspace, back makes no further goBack call.
        js.iignorebackspace();
        back(b);
        assertEquals(1, s.getGoBackInvocations());
        // With 3, back calls the page's onbackspace() through a javascript: URL instead of
        // navigating or finishing.
        js.iwantbackspace(3);
        back(b);
        assertEquals("javascript:onbackspace()", s.getLastLoadedUrl());
        assertFalse(b.isFinishing());
        s.getWebViewClient().shouldOverrideUrlLoading(w, server.base() + "page3.html");
        NoticeBrowserTest.pageLoads(b); // a new page hands the key back to the browser
        back(b);
        assertTrue(b.isFinishing());
    }
}
