/*
 * Tests the browser screen opened from the main banner. It loads the homepage and then switches
 * between browsing mode and editing mode. A bare word becomes a .com address, and the history is
 * kept without duplicates and filtered as the user types. The back and forward icons follow the
 * history, and refresh and home both work. The WebView client handles in-page links itself.
 */
package cn.selsafen.zhuanqian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import cn.selsafen.zhuanqian.comsg.BookCityActivity;

/** J12: the book city browser from the main banner. */
public class BookCityTest extends AppTest {
    private BookCityActivity city;

    private <T extends View> T v(int id) {
        return city.findViewById(id);
    }

    private ShadowWebView web() {
        return shadowOf(NoticeBrowserTest.web(city));
    }

    /**
     * Typing takes three steps: tap the address field to enter editing mode, set the text, then
     * press search.
     */
    private void go(String typed) {
        v(R.id.url).performClick();
        this.<EditText>v(R.id.url).setText(typed);
        v(R.id.searchbtn).performClick();
    }

    /**
     * Returns the resource id the button's current drawable was made from, which tells the enabled
     * icon from the disabled one.
     */
    private int icon(int id) {
        return shadowOf(this.<ImageButton>v(id).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void bannerOpensTheHomepageSearchesWithHistoryAndSteps() {
        grantPermissions();
        android.app.Activity tab = StartUpTest.startUp();
        tab.findViewById(R.id.iv_main_banner).performClick();
        Intent next = shadowOf(tab).getNextStartedActivity();
        assertEquals(BookCityActivity.class.getName(), next.getComponent().getClassName());
        city = Robolectric.buildActivity(BookCityActivity.class, next).setup().get();
        // Lets the homepage load, which is posted with a delay, run before the address is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("http://book.app.example/", web().getLastLoadedUrl());
        NoticeBrowserTest.pageLoads(city);
        // In browsing mode all six controls are visible, and back shows its disabled icon because
        // there is no history yet.
        for (int id : new int[]{R.id.go_back, R.id.go_forward, R.id.refresh, R.id.homepage, R.id.stop, R.id.url})
            assertEquals(View.VISIBLE, v(id).getVisibility());
        assertEquals(R.drawable.nonegoback, icon(R.id.go_back));

        // Tapping the address switches to editing mode: search, delete and the history list
        // appear, and the navigation buttons are hidden.
        v(R.id.url).performClick();
        for (int id : new int[]{R.id.searchbtn, R.id.deletebtn, R.id.list_view_search})
            assertEquals(View.VISIBLE, v(id).getVisibility());
        assertEquals(View.GONE, v(R.id.go_back).getVisibility());
        v(R.id.deletebtn).performClick();
        assertEquals("", this.<EditText>v(R.id.url).getText().toString());

        // A bare word is given an http scheme and a .com ending, and the address field then shows
        // the full address.
        go("sina");
        assertEquals("http://sina.com", web().getLastLoadedUrl());
        assertEquals("http://sina.com", this.<EditText>v(R.id.url).getText().toString());
        NoticeBrowserTest.pageLoads(city);
        // Once a page has loaded, the history list is hidden, back is enabled and forward stays
        // disabled.
        assertEquals(View.GONE, v(R.id.list_view_search).getVisibility());
        assertEquals(R.drawable.goback, icon(R.id.go_back));
        assertEquals(R.drawable.nonegoforward, icon(R.id.go_forward));

        // Text that is already a full address is loaded exactly as typed.
        go("http://news.example/today");
        assertEquals("http://news.example/today", web().getLastLoadedUrl());
        NoticeBrowserTest.pageLoads(city);

        v(R.id.url).performClick();
        ListView list = v(R.id.list_view_search);
        // The history holds both typed entries. It stores the word as typed rather than the
        // expanded address, and it is filtered asynchronously, so the test waits.
        assertEquals(2, list.getAdapter().getCount());
        this.<EditText>v(R.id.url).setText("si");
        waitFor("the filtered history", () -> list.getAdapter().getCount() == 1);
        assertEquals("sina", list.getAdapter().getItem(0));

        // The shadow WebView does not call the client, so onPageFinished is fired by hand; the
        // icons are updated in that callback.
        v(R.id.go_back).performClick();
        web().getWebViewClient().onPageFinished(NoticeBrowserTest.web(city), "http://sina.com");
        assertEquals(R.drawable.goback, icon(R.id.go_back));
        assertEquals(R.drawable.goforward, icon(R.id.go_forward));
        v(R.id.go_forward).performClick();
        web().getWebViewClient().onPageFinished(NoticeBrowserTest.web(city), "http://news.example/today");
        assertEquals(R.drawable.nonegoforward, icon(R.id.go_forward));
        // Exactly one forward step reached the WebView.
        assertEquals(1, web().getGoForwardInvocations());
        v(R.id.homepage).performClick();
        assertEquals("http://book.app.example/", web().getLastLoadedUrl());
    }

    @Test
    public void addressRules() {
        city = Robolectric.buildActivity(BookCityActivity.class).setup().get();
        // The answer to request 1 with result 1 reloads the homepage and does nothing else.
        city.onActivityResult(1, 1, null);   // the homepage request's answer reloads the homepage, nothing else
        assertEquals("http://book.app.example/", web().getLastLoadedUrl());
        go("qq.com");
        assertEquals("http://qq.com", web().getLastLoadedUrl());
        // Typing the same word twice leaves one history entry, so the count is 1.
        go("qq.com");
        v(R.id.url).performClick();
        assertEquals(1, this.<ListView>v(R.id.list_view_search).getAdapter().getCount());
        // Refresh with an empty address loads the homepage instead of an empty address.
        this.<EditText>v(R.id.url).setText("");
        v(R.id.refresh).performClick();
        assertEquals("http://book.app.example/", web().getLastLoadedUrl());
        // a link in the page is loaded by the browser alone, not again by the WebView
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(NoticeBrowserTest.web(city), "http://qq.com/news"));
        // The client itself loaded the link it took over.
        assertEquals("http://qq.com/news", web().getLastLoadedUrl());
    }
}
