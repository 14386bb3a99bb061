/*
 * Both loaders open the named asset with try-with-resources, so the stream is closed on success
 * and on failure alike, and each read error is printed and turned into null that the caller must
 * check for.
 */
package com.lanlazo.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads test images from the app's assets; a file that can't be read gives null.
 */
public class ImageLoader {
    public static byte[] loadYUVFromAssets(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap loadBitmapFromAssets(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            // decodeStream itself returns null for bytes it cannot decode, so a null result can
            // mean a missing file or an unreadable image.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
