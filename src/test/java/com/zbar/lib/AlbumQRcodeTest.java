/*
 * Tests the gallery path of AlbumQRcodeActivity. pick() answers the activity's chooser with a
 * content URI served by the in-test Gallery provider. That URI's DATA column points at a PNG in
 * the temp directory, optionally carrying a QR code of a stub-server URL. A decoded code must
 * start ResultActivity, which UrlDownloadTest.runDownload runs and answers. A picture without a
 * code must give a toast and start nothing, and back returns the downloaded paths. A second test
 * checks the grey values RGBLuminanceSource reads from a saved PNG. Native graphics mode lets
 * Bitmap pixels and PNG encoding run for real.
 */
package com.zbar.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.RGBLuminanceSource;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.selsafen.zhuanqian.AppTest;

/** J18: a picked gallery picture's QR code names a file that ResultActivity downloads; the list comes back on back. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumQRcodeTest extends AppTest {
    @Test
    public void pickedQrPicturesAreDownloadedAndListedOnBack() throws Exception {
        AlbumQRcodeActivity a = Robolectric.buildActivity(AlbumQRcodeActivity.class).setup().get();
        // The clickid query must stay out of the file name. The stub serves this APK as the larger
        // of the task's size and 16385 bytes, which the length check below reads.
        pick(a, "qr1", server.base() + "apk/ad1001.apk?clickid=ck1");
        // Consumes the ResultActivity start and returns the path the download was saved to.
        String apk = UrlDownloadTest.runDownload(a);
        // The stub answers icon paths with a generated PNG.
        pick(a, "qr2", server.base() + "icon/ad1002.png");
        String icon = UrlDownloadTest.runDownload(a);
        assertTrue(apk, apk.endsWith("/xxReader/ad1001.apk"));
        assertEquals(40960, new File(apk).length());
        assertTrue(icon, icon.endsWith("/xxReader/ad1002.png"));

        pick(a, "plain", null);   // no QR code in it
        assertEquals(a.getString(R.string.invalid_qrcode), ShadowToast.getTextOfLatestToast());
        // peek does not consume. runDownload already took both earlier starts, so anything found
        // here would come from the plain picture.
        assertNull(shadowOf(a).peekNextStartedActivityForResult());

        a.findViewById(R.id.ib_back).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Paths come back in download order, and the undecodable picture adds nothing.
        assertEquals(List.of(apk, icon), shadowOf(a).getResultIntent().getStringArrayListExtra("downloadfile"));
    }

    @Test
    public void luminanceSourceReadsPictureFile() throws Exception {
        // Six pixels, in two rows of three.
        Bitmap b = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        int[] colors = {Color.BLACK, Color.WHITE, Color.rgb(0x40, 0x80, 0xC0), Color.rgb(0xFF, 0, 0), Color.rgb(0, 0xFF, 0), Color.rgb(0, 0, 0xFF)};
        // With stride 3, the first three colours fill row 0 and the last three fill row 1.
        b.setPixels(colors, 0, 3, 0, 0, 3, 2);
        // Built from the saved file's path, so the values come through a PNG round trip.
        RGBLuminanceSource s = new RGBLuminanceSource(save(b, "lum").getPath());
        assertEquals(3, s.getWidth());
        assertEquals(2, s.getHeight());
        int[] expected = {0, 255, 128, 63, 127, 63};   // ZXing's (r + 2g + b) / 4, row by row
        byte[] m = s.getMatrix();
        // Worked example: the grey pixel gives (64 + 2·128 + 192) / 4 = 128. Pure red gives 255 /
        // 4, truncated to 63, and pure green gives 510 / 4, truncated to 127. The & 0xFF mask
        // reads each signed byte as 0..255, so a 255 stored as -1 still compares correctly.
        for (int i = 0; i < 6; i++)
            assertEquals("pixel " + i, expected[i], m[i] & 0xFF);
        // Row 1 holds red, green and blue, so its index 1 is the green value 127, the same as
        // m[4].
        assertEquals(127, s.getRow(1, null)[1] & 0xFF);
    }

    /** The gallery returns a content URI whose DATA column names a PNG showing a QR code of text (none when null). */
    private static void pick(AlbumQRcodeActivity a, String name, String text) throws Exception {
        // The button starts a chooser for result rather than the pick itself.
        a.findViewById(R.id.btn_choose_qrcode).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // The actual pick request sits inside the chooser as EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        Bitmap b = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        if (text != null) {
            // Encoding at 240x240 gives a matrix the size of the picture, so each set bit maps
            // straight onto one pixel.
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            for (int x = 0; x < 240; x++)
                for (int y = 0; y < 240; y++)
                    if (qr.get(x, y)) b.setPixel(x, y, Color.BLACK);
        }
        // The path is stored under name, which is the URI's last segment, for the provider to look
        // up.
        Gallery.files.put(name, save(b, name).getPath());
        // Every provider instance reads the static files map, so registering again on each pick
        // still finds the earlier pictures.
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        Uri uri = Uri.parse("content://gallery.test/images/" + name);
        // Answers the chooser's request with RESULT_OK and the content URI, as a gallery app
        // would.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The gallery's provider: DATA of content://gallery.test/images/NAME is the picture's path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the test and every provider instance share one map. Saving the same name
         * again overwrites its entry.
         */
        static final Map<String, String> files = new HashMap<>();
        @Override public boolean onCreate() { return true; }
        /**
         * Projection, selection and order are ignored. The cursor always has one row with the DATA
         * column, which is null for an unknown name.
         */
        @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{files.get(uri.getLastPathSegment())});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static File save(Bitmap b, String name) throws Exception {
        // Files go to the JVM temp directory with an albumqr- prefix, so saving the same name
        // again overwrites the file.
        File f = new File(System.getProperty("java.io.tmpdir"), "albumqr-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality argument has no effect and the pixel values survive
            // exactly.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
