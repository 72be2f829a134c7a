/*
 * Converts a bitmap to Base64 text holding its PNG bytes, and converts such text back into a
 * bitmap.
 */
package com.welrorel.stockchart.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    /**
     * Encodes the bitmap as PNG in Base64.
     */
    public static String bitmapToString(Bitmap bitmap) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap stringToBitmap(String s) {
        // Uses the same NO_WRAP flag as the encoder, which writes no line breaks.
        final byte[] bytes = Base64.decode(s, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

}
