/*
 * Turns a Drawable into a Base64 string of PNG bytes. It reuses a bitmap the drawable already
 * holds, or otherwise renders the drawable onto a new bitmap.
 */
package com.games.playship.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class Utility {
    /** The drawable as a Base64 PNG. */
    public static String convert(Drawable drawable) {
        Bitmap bitmap;
        // A BitmapDrawable with a bitmap is encoded as it is, at the bitmap's own size.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Other drawables are drawn at their intrinsic size. A colour drawable reports -1,
            // which max raises to 1, so the result is a 1x1 image.
            bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
                    Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG ignores the quality argument. NO_WRAP keeps the Base64 text on a single line.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
