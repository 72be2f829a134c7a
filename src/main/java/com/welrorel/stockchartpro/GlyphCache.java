/*
 * Interns encoded bitmap strings under integer ids and decodes each id's bitmap lazily. All maps
 * are static, so ids are shared by every glyph in the process. Strings and ids are never removed;
 * only the decoded bitmaps can be released.
 */
package com.welrorel.stockchartpro;

import android.graphics.Bitmap;

import com.welrorel.stockchart.utils.BitmapUtils;

import java.util.HashMap;

public class GlyphCache {

    private static final HashMap<String, Integer> fGlyphToId = new HashMap<>();
    private static final HashMap<Integer, String> fIdToGlyph = new HashMap<>();
    private static final HashMap<Integer, Bitmap> fIdToBitmap = new HashMap<>();
    private static int fId = 0;

    public static int putBitmap(Bitmap bitmap) {
        return put(BitmapUtils.bitmapToString(bitmap));
    }

    /**
     * A string already seen returns its existing id; new ids count up from 1, e.g. put("a")=1,
     * put("b")=2, then put("a") again gives 1.
     */
    static int put(String glyph) {
        Integer id = fGlyphToId.get(glyph);
        if (id == null) {
            fGlyphToId.put(glyph, ++fId);
            fIdToGlyph.put(fId, glyph);
            id = fId;
        }
        return id;
    }

    static String get(int id) {
        return fIdToGlyph.get(id);
    }

    public static Bitmap getBitmap(int id) {
        Bitmap bitmap = fIdToBitmap.get(id);
        // Decoded on first request and then kept; an unknown id gives null and caches nothing.
        if (bitmap == null) {
            final String glyph = get(id);
            if (glyph == null)
                return null;
            bitmap = BitmapUtils.stringToBitmap(glyph);
            fIdToBitmap.put(id, bitmap);
        }
        return bitmap;
    }

    /**
     * Recycles and drops only the decoded bitmaps; the strings stay, so a later getBitmap decodes
     * a fresh copy.
     */
    public static void recycle() {
        for (Bitmap bitmap : fIdToBitmap.values())
            bitmap.recycle();
        fIdToBitmap.clear();
    }

}
