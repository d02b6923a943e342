package com.zbar.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

import cn.selsafen.zhuanqian.AppTest;

/** J19: a typed URL is downloaded by ResultActivity into xxReader/, the list comes back on back. */
public class UrlDownloadTest extends AppTest {
    /** Runs the ResultActivity the host started and hands its reply back as the system does; gives the reply's localfile. */
    static String runDownload(Activity host) {
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        ResultActivity r = Robolectric.buildActivity(ResultActivity.class, started).setup().get();
        waitFor("download of " + started.getStringExtra("url"), r::isFinishing);
        shadowOf(host).receiveResult(started, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
        return shadowOf(r).getResultIntent().getStringExtra("localfile");
    }

    @Test
    public void typedUrlsAreDownloadedAndListedOnBack() {
        UrlDownloadActivity a = Robolectric.buildActivity(UrlDownloadActivity.class).setup().get();
        a.findViewById(R.id.btnDownload).performClick();
        assertNull("empty URL ignored", shadowOf(a).peekNextStartedActivityForResult());

        String apk = type(a, server.base() + "apk/ad1001.apk?clickid=ck1");
        String icon = type(a, server.base() + "icon/ad1002.png");
        assertEquals("", type(a, server.base() + "apk/ad9999.apk"));   // 404: nothing listed

        // the file name is the URL's last segment without its query
        assertTrue(apk, apk.endsWith("/xxReader/ad1001.apk"));
        assertEquals(40960, new File(apk).length());
        assertTrue(icon, icon.endsWith("/xxReader/ad1002.png"));
        assertTrue(new File(icon).length() > 0);

        a.findViewById(R.id.ib_back).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(List.of(apk, icon), shadowOf(a).getResultIntent().getStringArrayListExtra("downloadfile"));
    }

    private static String type(UrlDownloadActivity a, String url) {
        ((EditText) a.findViewById(R.id.et_url)).setText(url);
        a.findViewById(R.id.btnDownload).performClick();
        return runDownload(a);
    }
}
