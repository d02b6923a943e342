/*
 * Makes a ZXing luminance source from an image file. The file is decoded into a Bitmap, its ARGB
 * pixels are copied row by row, and ZXing's RGBLuminanceSource converts them. getRow and getMatrix
 * just forward to that inner source.
 */
package com.google.zxing.qrcode.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.LuminanceSource;

/**
 * A luminance source read from a picture file; ZXing's own RGB source does the conversion.
 */
public class RGBLuminanceSource extends LuminanceSource {
    private final LuminanceSource source;

    public RGBLuminanceSource(String path) {
        this(BitmapFactory.decodeFile(path));
    }

    /**
     * BitmapFactory.decodeFile gives null for a file it cannot decode, so an unreadable path fails
     * here with a NullPointerException.
     */
    private RGBLuminanceSource(Bitmap bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight());
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The stride equals the width, so rows are packed with no gaps; a 640x480 picture fills
        // 307200 ints.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        source = new com.google.zxing.RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        return source.getRow(y, row);
    }

    @Override
    public byte[] getMatrix() {
        return source.getMatrix();
    }
}
