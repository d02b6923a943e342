/*
 * Builds SplashActivity to resumed and checks that tv_version shows the version text, a quick sign
 * that the app and its resources load under Robolectric.
 */
package cn.selsafen.zhuanqian;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.selsafen.zhuanqian.comsg.SplashActivity;

/**
 * Uses the Robolectric runner directly instead of extending AppTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void splashShowsVersion() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("version 1.0.7", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
    }
}
