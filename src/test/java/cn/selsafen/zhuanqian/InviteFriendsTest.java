/*
 * Covers ShareActivity as opened from the main tab: the totals loaded from the stub server, the QR
 * code shown and saved to app files, copying the invite link, the rows leading to ShoutuActivity,
 * and the four share buttons. WeChat requests are caught by swapping the activity's private api
 * field for a dynamic proxy that records sendReq and still forwards every call. QQ shares are read
 * from static fields on Tencent. NATIVE graphics mode gives real pixels, which QR decoding needs.
 */
package cn.selsafen.zhuanqian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.tencent.mm.opensdk.modelmsg.*;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.lang.reflect.*;
import java.time.Duration;
import java.util.*;

import cn.selsafen.zhuanqian.comsg.TabActivity;
import cn.selsafen.zhuanqian.network.UserInfoS2C;

/** J6: the invite screen from the main tab's 收徒赚钱. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InviteFriendsTest extends AppTest {
    /**
     * The user id is appended to this prefix, and the whole string is expected in the QR code, the
     * clipboard and every share.
     */
    static final String LINK = "http://mp.invite-site.example/invite.html?id=";

    /** Opens ShareActivity from the main tab's 收徒赚钱 as a user does. */
    static ShareActivity openInvite(TabActivity tab) {
        // The started intent is checked to target ShareActivity before it is built, so a wrong
        // target fails here rather than later.
        tab.findViewById(R.id.tv_shoutuzhuanqian1).performClick();
        Intent next = shadowOf(tab).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ShareActivity.class, next).setup().get();
    }

    /**
     * Copies the bitmap's ARGB pixels row by row (stride equal to width) into a luminance source,
     * binarizes it and lets ZXing try every format it reads. decode throws NotFoundException when
     * no code is found, which fails the test.
     */
    private static String decode(Bitmap bm) throws Exception {
        int[] px = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        RGBLuminanceSource src = new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), px);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(src))).getText();
    }

    @Test
    public void inviteShowsTotalsQrCodeCopiesLinkAndOpensApprentices() throws Exception {
        grantPermissions();
        TabActivity tab = StartUpTest.startUp();
        String id = UserInfoS2C.getUserId();
        server.addApprentice(id);
        ShareActivity share = openInvite(tab);
        // Waiting for tv_tudi to read 3 marks the totals as loaded, so tv_jiangli is read without
        // another wait.
        waitFor("the totals", () -> StartUpTest.text(share, R.id.tv_tudi).equals("3"));
        assertEquals("1.75", StartUpTest.text(share, R.id.tv_jiangli)); // 10% of 12.00 + 5.50

        // Runs main-looper work due within the next 200 ms, after which iv_server is expected to
        // hold the QR bitmap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Bitmap shown = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.iv_server)).getDrawable()).getBitmap();
        assertEquals(LINK + id, decode(shown));
        // The same QR image is written as a JPEG under files/selsafen, named after the user id;
        // decoding it again checks that the saved file is still readable.
        File saved = new File(share.getFilesDir(), "selsafen/" + id + ".jpg");
        assertEquals(LINK + id, decode(BitmapFactory.decodeStream(new FileInputStream(saved))));

        share.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = share.getSystemService(ClipboardManager.class);
        assertEquals(LINK + id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功，可以发给朋友们了。", ShadowToast.getTextOfLatestToast());

        for (int row : new int[]{R.id.ll_jiangli, R.id.ll_tudi}) {
            share.findViewById(row).performClick();
            assertEquals(ShoutuActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void shareTargetsGetTheLinkTitleTextAndPicture() throws Exception {
        grantPermissions();
        TabActivity tab = StartUpTest.startUp();
        String link = LINK + UserInfoS2C.getUserId();
        int[] scenes = {SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline};
        int[] buttons = {R.id.iv_share_weixin_friends, R.id.iv_share_weixin_moments};
        for (int i = 0; i < 2; i++) {
            ShareActivity share = openInvite(tab);
            // Records what the activity hands the real WeChat SDK, which still gets the request.
            List<SendMessageToWX.Req> sent = new ArrayList<>();
            Field f = ShareActivity.class.getDeclaredField("api");
            f.setAccessible(true);
            IWXAPI real = (IWXAPI) f.get(share);
            // The proxy forwards every IWXAPI method to the original object through Method.invoke
            // and records only the argument of sendReq, so the activity behaves as before. Each
            // iteration opens a new activity and gets its own list and proxy.
            f.set(share, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (p, m, a) -> {
                if (m.getName().equals("sendReq")) sent.add((SendMessageToWX.Req) a[0]);
                return m.invoke(real, a);
            }));
            share.findViewById(buttons[i]).performClick();
            // Only the first recorded request is checked; get(0) throws if the click sent none.
            SendMessageToWX.Req req = sent.get(0);
            assertEquals(scenes[i], req.scene);
            // checkArgs is the SDK's own validation of the request, so any field it rejects fails
            // here.
            assertTrue(req.checkArgs());
            assertEquals(link, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            assertEquals(share.shareTitle(), req.message.title);
            assertEquals(share.shareDesc(), req.message.description);
            // The thumbnail must decode to an image 160 pixels wide.
            assertEquals(160, BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length).getWidth());
            // Each WeChat share finishes the activity, which is why a fresh one is opened for each
            // button.
            assertTrue(share.isFinishing());
        }

        ShareActivity share = openInvite(tab);
        String[] targets = {"qq", "qzone"};
        int[] qqButtons = {R.id.iv_share_qq, R.id.iv_share_qq_zone};
        for (int i = 0; i < 2; i++) {
            // Cleared so that a click which shares nothing can't pass on the previous target.
            Tencent.lastTarget = null;
            share.findViewById(qqButtons[i]).performClick();
            assertEquals(targets[i], Tencent.lastTarget);
            Bundle p = Tencent.lastParams;
            assertEquals(link, p.getString("targetUrl"));
            assertEquals(share.shareTitle(), p.getString("title"));
            assertEquals(share.shareDesc(), p.getString("summary"));
        }
        // After the qzone share, imageUrl is a list holding the one picture URL; the plain qq
        // share below puts it as a single string instead.
        assertEquals(List.of(share.shareImg()), Tencent.lastParams.getStringArrayList("imageUrl"));
        share.findViewById(R.id.iv_share_qq).performClick();
        assertEquals(share.shareImg(), Tencent.lastParams.getString("imageUrl"));
    }
}
