/*
 * Runs the invite-friends screen: it wires up the share and navigation buttons and asks
 * NetManager.brothers for the user's total reward and apprentice count. 200 ms after onCreate it
 * replaces the bundled erweima image with a QR code of the invite link. getQRCodeImage keeps that
 * code in a JPEG file per user id and calls createImage only when no file exists; createImage
 * draws the code with a centred icon. All share paths send the same link, title and description,
 * through the WeChat SDK for friends or moments, or the Tencent SDK for QQ and Qzone. The copy
 * button puts the link on the clipboard.
 */
package cn.selsafen.zhuanqian;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.selsafen.zhuanqian.comsg.BookCityActivity;
import cn.selsafen.zhuanqian.comsg.prBaseActivity;
import cn.selsafen.zhuanqian.network.BrothersS2C;
import cn.selsafen.zhuanqian.network.CommonUtils;
import cn.selsafen.zhuanqian.network.IHttpRequestCallback;
import cn.selsafen.zhuanqian.network.NetManager;
import cn.selsafen.zhuanqian.network.UserInfoS2C;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class ShareActivity extends prBaseActivity implements View.OnClickListener {

    /**
     * api is used only by ShareWXFriends; mTencent is used by the QQ and Qzone shares and by
     * onActivityResult.
     */
    private IWXAPI api;
    private Tencent mTencent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER");
        mTencent = Tencent.createInstance("QQ_APP_ID_PLACEHOLDER", this.getApplicationContext());

        LinearLayout ll_jiangli = (LinearLayout) findViewById(R.id.ll_jiangli); //奖励明细
        ll_jiangli.setOnClickListener(this);
        LinearLayout ll_tudi = (LinearLayout) findViewById(R.id.ll_tudi); //我的徒弟
        ll_tudi.setOnClickListener(this);

        ImageView iv_arrow = (ImageView) findViewById(R.id.iv_arrow);
        iv_arrow.setOnClickListener(this);//返回

        ImageView iv_server = (ImageView) findViewById(R.id.iv_server);
        // The bundled image shows at once; the delayed runnable below swaps in the generated QR
        // code.
        final Bitmap bm = BookCityActivity.readBitMap(this, R.mipmap.erweima);
        iv_server.setImageBitmap(bm);
        ImageView iv_share_weixin_friends = (ImageView) findViewById(R.id.iv_share_weixin_friends);
        iv_share_weixin_friends.setOnClickListener(this);//weixin
        ImageView iv_share_weixin_moments = (ImageView) findViewById(R.id.iv_share_weixin_moments);
        iv_share_weixin_moments.setOnClickListener(this);//朋友圈
        ImageView iv_share_qq = (ImageView) findViewById(R.id.iv_share_qq);
        iv_share_qq.setOnClickListener(this);  //qq
        ImageView iv_share_qq_zone = (ImageView) findViewById(R.id.iv_share_qq_zone);
        iv_share_qq_zone.setOnClickListener(this);  //qzone
        Button btn_copy = (Button) findViewById(R.id.btn_copy);
        btn_copy.setOnClickListener(this);  //复制链接

        final TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("邀请好友");

        NetManager netManager = new NetManager();
        // The views are changed only inside runOnUiThread, and only when the parsed response has
        // data. totalReward is formatted by CommonUtils.convertmoney2str, and the apprentice count
        // is shown as a plain number.
        netManager.brothers(UserInfoS2C.getUserId(), ShareActivity.this, new IHttpRequestCallback() {
            @Override
            public void onHttpSuccess(String response) {
                Log.d("brothers", response);
                Gson gson = new Gson();
                final BrothersS2C brothersData = gson.fromJson(response, BrothersS2C.class);
                if (brothersData.data != null) {
                    ShareActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            TextView tv_jiangli = (TextView) findViewById(R.id.tv_jiangli);
                            tv_jiangli.setText(CommonUtils.convertmoney2str(brothersData.data.totalReward));

                            TextView tv_tudi = (TextView) findViewById(R.id.tv_tudi);
                            tv_tudi.setText("" + brothersData.data.apprentices);
                        }
                    });
                }
            }

            @Override
            public void onHttpFailure(int errorCode) {
            }
        });

        // The Handler is created in onCreate on the main thread, so the QR file read or QR
        // generation also runs there, about 200 ms later.
        final Handler delayTimeHandler = new Handler();
        delayTimeHandler.postDelayed(new Runnable() {
            public void run() {
                ImageView iv_server = (ImageView) findViewById(R.id.iv_server);
                Bitmap bm = getQRCodeImage(shareUrl());
                iv_server.setImageBitmap(bm);
                iv_server.setVisibility(View.VISIBLE);
            }
        }, 200);
    }

    private Bitmap getQRCodeImage(final String info) {
        Bitmap bitmap = null;

        String path = getFilesDir().getAbsolutePath();
        // External storage is used only when TaskAdapter.externalpath is true and the SDK is below
        // N (API 24); otherwise the app's internal files directory is used.
        if (TaskAdapter.externalpath && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            path = Environment.getExternalStorageDirectory().toString();
        path += File.separator + "selsafen";
        File filemk = new File(path);
        if (!filemk.exists()) {
            // mkdir creates only this last directory level, and its result is not checked.
            filemk.mkdir();
        }

        // The file is named only by user id, so user 1234 maps to selsafen/1234.jpg; once that
        // file exists it is returned whatever info holds.
        String filename = filemk + File.separator + UserInfoS2C.getUserId() + ".jpg";

        // 已生成过的二维码直接从文件读取
        File bmpfile = new File(filename);
        // decodeFile returns null when the file cannot be decoded.
        if (bmpfile.exists()) bitmap = BitmapFactory.decodeFile(filename);
        else {
            bitmap = createImage(info);
            savebitmapfile(bitmap, filename);
        }

        return bitmap;
    }

    /**
     * Writes the bitmap as a JPEG at the given path, replacing any file already there.
     */
    private void savebitmapfile(Bitmap bitmap, String filename) {
        File f = new File(filename);
        if (f.exists()) {
            f.delete();
        }
        try {
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // nothing is cached, so the next visit makes the code again
            f.delete();
            return;
        }
        // JPEG at quality 100; flush and close errors are only printed, so the caller never learns
        // that the write failed.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        try {
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {

            // iv_arrow closes the screen; the two share icons differ only in the scene value
            // passed to ShareWXFriends.
            case R.id.iv_arrow:
                finish();
                break;

            case R.id.iv_share_weixin_friends:
                ShareWXFriends(0);
                break;

            case R.id.iv_share_weixin_moments:
                ShareWXFriends(1);
                break;

            case R.id.iv_share_qq:
                shareToQQ();
                break;

            case R.id.iv_share_qq_zone:
                qqQzoneShare();
                break;

            case R.id.btn_copy:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip has no label and holds only the invite link.
                ClipData clipData = ClipData.newPlainText(null, shareUrl());
                clipboard.setPrimaryClip(clipData);
                Toast.makeText(ShareActivity.this, "复制成功，可以发给朋友们了。", Toast.LENGTH_LONG).show();
                break;

            case R.id.ll_jiangli:
            // Both rows open ShoutuActivity without a displaylist extra, so it starts on its
            // reward-details tab.
            case R.id.ll_tudi: { //我的徒弟
                intent = new Intent(this, ShoutuActivity.class);
                startActivity(intent);
            }
            break;
            default:
                break;
        }
    }

    //分享到微信好友或朋友圈
    private void ShareWXFriends(int scene) {
        // Shares the invite link as a web page. The thumbnail is the icon scaled to exactly
        // 160×160, whatever its original aspect ratio.
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareUrl();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = shareTitle();
        msg.description = shareDesc();
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.yizhuanqian);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 160, 160, true);
        // The source bitmap is recycled right away because only the scaled copy is sent.
        bmp.recycle();
        // needRecycle is true, so thumbBmp is also recycled once its PNG bytes are taken.
        msg.thumbData = bmpToByteArray(thumbBmp, true); // 设置缩略图
        Log.e("msg.thumbData", "length = " + msg.thumbData.length);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // "webpage" followed by the current millisecond count tags this request.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // 0 selects the chat session; any other value, not only 1, selects the timeline.
        req.scene = (scene == 0) ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;   // 0 发送给微信好友，否则发送到朋友圈
        api.sendReq(req);

        // The screen closes right after sendReq, without waiting for the share result.
        finish();
    }

    /**
     * QQ 的分享
     */
    private void shareToQQ() {

        // Sends imageUrl as a single string here, while qqQzoneShare sends it as a list under the
        // same key. The req_type value also differs between the two.
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", shareTitle());// 标题
        params.putString("summary", shareDesc());// 摘要
        params.putString("targetUrl", shareUrl());// 内容地址
        params.putString("imageUrl", shareImg());// 网络图片地址
        params.putString("appName", "亿赚钱 -- 赚钱快");// 应用名称

        // ShareUiListener ignores completion, error and cancel alike.
        mTencent.shareToQQ(this, params, new ShareUiListener());
    }

    //qq空间分享
    public void qqQzoneShare() {
        final Bundle params = new Bundle();
        params.putInt("req_type", 0);
        params.putString("title", shareTitle());
        params.putString("summary", shareDesc());
        params.putString("targetUrl", shareUrl());
        ArrayList<String> imageUrls = new ArrayList<String>();
        imageUrls.add(shareImg());
        params.putStringArrayList("imageUrl", imageUrls);
        mTencent.shareToQzone(this, params, new ShareUiListener());
    }

    /**
     * Every callback is empty, so the user sees nothing from the app after a QQ or Qzone share.
     */
    private class ShareUiListener implements IUiListener {
        @Override
        public void onComplete(Object arg0) {
        }

        @Override
        public void onError(UiError arg0) {
        }

        @Override
        public void onCancel() {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mTencent != null) {
            // Passes the result on so the Tencent SDK can deliver it to the ShareUiListener given
            // to shareToQQ or shareToQzone.
            mTencent.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Encodes the bitmap as lossless PNG, so the quality value of 100 has no effect. The bytes are
     * copied out before the stream closes, and the bitmap is unusable afterwards when needRecycle
     * is true.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) bmp.recycle();
        byte[] result = output.toByteArray();

        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private String buildTransaction(final String type) {
        // With a null type the tag is only the millisecond count.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    String shareUrl() {
        // This link, which carries the user id, is the content of the QR code, the clipboard text
        // and every share target.
        return "http://mp.invite-site.example/invite.html?id=" + UserInfoS2C.getUserId();
    }

    String shareImg() {
        return "http://f.share-assets.example/app/ico.png";
    }

    String shareTitle() {
        // The amount in the title is fixed text and is not read from account data.
        return "我在亿赚钱已经赚了28.05元，你要一起来么？";
    }

    String shareDesc() {
        return "无成本、零投入、钱就是这么好赚...";
    }

    /**
     * Scales the round icon down, encodes info as a 320×320 QR matrix, and builds an ARGB bitmap
     * in which the centre shows icon pixels over the code. Returns null for empty input or an
     * encoding error.
     */
    public Bitmap createImage(final String info) {
        Bitmap mBitmap = BookCityActivity.readBitMap(this, R.mipmap.yizhuanqian_circle);
        int width = 80;
        int height = 80;
        // Both targets become 3840.
        width = width * 48;
        height = height * 48;
        Matrix m = new Matrix();
        float sx = (float) width / mBitmap.getWidth();
        float sy = (float) height / mBitmap.getHeight();
        // The icon is scaled by 1/sx, so a width w becomes w²/3840. For example, a 480-pixel icon
        // gives sx = 8 and scale 1/8, which makes it 60 pixels wide.
        m.setScale(1 / sx, 1 / sy);
        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, false);

        Bitmap bitmap = null;

        try {
            QRCodeWriter writer = new QRCodeWriter();

            // A null or empty info returns null before any encoding; length() < 1 is the same test
            // as the empty check.
            if (info == null || "".equals(info) || info.length() < 1) {
                return null;
            }

            writer.encode(info, BarcodeFormat.QR_CODE, 320, 320);

            // 把输入的文本转为二维码
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            // The UTF-8 hint makes non-ASCII text encode correctly; the writer fits the matrix,
            // including its quiet-zone margin, into 320×320.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            BitMatrix bitMatrix = new QRCodeWriter().encode(info, BarcodeFormat.QR_CODE, 320, 320, hints);

            int QRwidth = 320;
            int QRheight = 320;
            int[] pixels = new int[QRwidth * QRheight];

            // 下面这里按照二维码的算法，逐个生成二维码的图片，
            // 两个for循环是图片横列扫描的结果；中间区域叠加图标
            for (int y = 0; y < QRheight; y++) {
                for (int x = 0; x < QRwidth; x++) {
                    // The box is centred and its bounds are strict. With a 60-pixel icon, x runs
                    // from 131 to 189, which maps to icon columns 1 to 59.
                    if (x > QRwidth / 2 - mBitmap.getWidth() / 2 && x < mBitmap.getWidth() / 2 + QRwidth / 2
                            && y > QRheight / 2 - mBitmap.getHeight() / 2 && y < mBitmap.getHeight() / 2 + QRheight / 2) {

                        int pixel = mBitmap.getPixel(x - QRwidth / 2 + mBitmap.getWidth() / 2, y - QRheight / 2 + mBitmap.getHeight() / 2);
                        // Icon pixels whose RGB is zero, such as black or fully transparent black,
                        // fall through to the QR module, so the code shows around the icon's
                        // shape.
                        if ((pixel & 0x00FFFFFF) != 0) {
                            pixels[y * QRwidth + x] = pixel;
                            continue;
                        }
                    }
                    // Dark modules become opaque black and light modules opaque white.
                    if (bitMatrix.get(x, y)) {
                        pixels[y * QRwidth + x] = 0xff000000;
                    } else {
                        pixels[y * QRwidth + x] = 0xffffffff;
                    }
                }
            }

            // 生成二维码图片的格式，使用ARGB_8888
            bitmap = Bitmap.createBitmap(QRwidth, QRheight, Bitmap.Config.ARGB_8888);
            // A stride of QRwidth matches the row-major layout, where index y*QRwidth+x holds
            // pixel (x, y).
            bitmap.setPixels(pixels, 0, QRwidth, 0, 0, QRwidth, QRheight);

        } catch (WriterException e) {
            // An encoding failure returns null, just like empty input.
            e.printStackTrace();
            return null;
        }

        return bitmap;
    }
}
