/*
 * Runs the app from SplashActivity to TabActivity as a user would, allowing the permission prompt,
 * and captures each screen it reaches. Captures are numbered through the screens counter, so the
 * files of one run sort in the order the screens were shown. NATIVE graphics mode is needed for
 * draw to put real pixels into the bitmap.
 */
package cn.selsafen.zhuanqian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import cn.selsafen.zhuanqian.comsg.SplashActivity;
import cn.selsafen.zhuanqian.comsg.TabActivity;

/**
 * The start command (README): the app under Robolectric against the stand-in, from the launcher
 * to the main tab. Prints each screen's texts and saves it as target/screens/<n>-<Activity>.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    /**
     * Screens saved by this test instance; the first file gets the prefix 1.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        System.out.println("stand-in server: " + server.base());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper by one second before the splash is captured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        show(splash);

        splash.findViewById(R.id.bt_grant).performClick();
        // Discards whatever the grant button started, so the next intent read below is the one the
        // permission result leads to.
        shadowOf(splash).getNextStartedActivity();
        System.out.println("permission prompt: allow");
        grantPermissions();
        // Hands in the permission result directly: the permissions last requested, with one 0
        // (PackageManager.PERMISSION_GRANTED) for each of the two expected.
        splash.onRequestPermissionsResult(16, shadowOf(splash).getLastRequestedPermission().requestedPermissions, new int[]{0, 0});
        // TabActivity is started later, not within this call, so the test waits for the intent
        // before building it.
        waitFor("TabActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);

        TabActivity tab = Robolectric.buildActivity(TabActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // Capturing waits for the notice row, which appears only after the tab has loaded its
        // data.
        waitFor("the notice", () -> tab.findViewById(R.id.ll_claim).getVisibility() == View.VISIBLE);
        show(tab);
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== " + activity.getClass().getSimpleName() + ":" + texts);
        // The decor view must already be laid out, since a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + (++screens) + "-" + activity.getClass().getSimpleName() + ".png");
        // Creates target/screens under the working directory if it is absent.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + png);
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is not VISIBLE, whether INVISIBLE or GONE, is skipped along with its whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Only non-empty TextView text is appended, as " [text]", in depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(" [").append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
