/*
 * Tests BrowserActivity as the main tab's notice entry opens it, and its panel for no network.
 * openNotice starts the app to the main tab and builds the browser from the intent that the
 * ll_claim click started. pageLoads plays the WebViewClient and WebChromeClient callbacks a real
 * engine would make, because Robolectric's WebView loads nothing. PageBridgeTest builds on these
 * helpers.
 */
package cn.selsafen.zhuanqian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import cn.selsafen.zhuanqian.comsg.BrowserActivity;

/** J11: the notice link from the main tab in BrowserActivity. */
public class NoticeBrowserTest extends AppTest {
    /** Taps the main tab's notice entry and opens the browser it starts. */
    static BrowserActivity openNotice() {
        // Each call runs StartUpTest.startUp again, with permissions granted first, so callers
        // need no setup of their own.
        grantPermissions();
        Activity tab = StartUpTest.startUp();
        tab.findViewById(R.id.ll_claim).performClick();
        Intent next = shadowOf(tab).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(BrowserActivity.class, next).setup().get();
    }

    static WebView web(Activity a) {
        return a.findViewById(R.id.bookcityView);
    }

    /** What the engine does for a navigation: start, progress, a history entry, finish. */
    static void pageLoads(Activity a) {
        WebView w = web(a);
        ShadowWebView s = shadowOf(w);
        // The callbacks use the URL last passed to loadUrl, so pageLoads must follow the load it
        // completes.
        String url = s.getLastLoadedUrl();
        s.getWebViewClient().onPageStarted(w, url, null);
        s.getWebChromeClient().onProgressChanged(w, 40);
        s.getWebChromeClient().onProgressChanged(w, 100);
        // Pushing the URL into the shadow history is what lets canGoBack find a page to return to
        // after a second load.
        s.pushEntryToHistory(url);
        s.getWebViewClient().onPageFinished(w, url);
        // Runs anything the callbacks posted to the main thread before the caller checks the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noticeEntryOpensTheServerLinkAndClosesAgain() {
        BrowserActivity b = openNotice();
        ShadowWebView s = shadowOf(web(b));
        // The browser loads notice.html under the server base.
        assertEquals(server.base() + "notice.html", s.getLastLoadedUrl());
        assertEquals(View.VISIBLE, b.findViewById(R.id.title).getVisibility());
        // For this link the title bar shows and the address bar stays hidden.
        assertEquals(View.GONE, b.findViewById(R.id.rerlative_address).getVisibility());

        ProgressBar bar = b.findViewById(R.id.webview_progressBar);
        // A partial progress of 40 shows the bar at that value; the 100 and onPageFinished in
        // pageLoads then hide it.
        s.getWebChromeClient().onProgressChanged(web(b), 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        pageLoads(b);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, b.findViewById(R.id.ll_webview).getVisibility());

        // A link followed inside the page loads in the same WebView and shows the bar again.
        s.getWebViewClient().shouldOverrideUrlLoading(web(b), server.base() + "page2.html");
        assertEquals(server.base() + "page2.html", s.getLastLoadedUrl());
        assertEquals(View.VISIBLE, bar.getVisibility());
        pageLoads(b);
        b.findViewById(R.id.tv_close).performClick();
        assertTrue(b.isFinishing());

        BrowserActivity again = openNotice();
        again.findViewById(R.id.iv_arrow).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void withoutNetworkTheErrorPanelShowsAndATapLoadsAgain() {
        Context app = RuntimeEnvironment.getApplication();
        // With a null active network the activity sees no connection, so it shows rl_networkerror
        // and loads nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The url extra is what the browser loads once it can.
        Intent notice = new Intent(app, BrowserActivity.class).putExtra("url", "http://notice.example/a");
        BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, notice).setup().get();
        View panel = b.findViewById(R.id.rl_networkerror);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.ll_webview).getVisibility());
        assertNull(shadowOf(web(b)).getLastLoadedUrl());

        // Tapping the panel loads the same URL again. Once the page finishes, the panel hides and
        // the WebView is on screen.
        panel.performClick();
        assertEquals("http://notice.example/a", shadowOf(web(b)).getLastLoadedUrl());
        pageLoads(b);
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(web(b).isShown());
    }
}
