/*
 * Converts between JPEG bytes and Bitmaps in memory: decoding gives null for bytes BitmapFactory
 * cannot read, and encoding writes the whole JPEG into a growing byte buffer.
 */
package com.lanlazo.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class JPEGProcessor {
    public static Bitmap convertJpegToBitmap(byte[] jpeg) {
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * Quality runs from 0 (smallest) to 100 (best).
     */
    public static byte[] convertBitmapToJpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }
}
