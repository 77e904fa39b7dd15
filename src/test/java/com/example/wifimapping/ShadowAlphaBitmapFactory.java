/*
 * Replaces Robolectric's BitmapFactory.decodeStream so that any decode asking for RGB_565 is done
 * as ARGB_8888, then hands off to the stock shadow.
 */
package com.example.wifimapping;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.InputStream;

/**
 * Host fix: Android decodes an image with alpha (all the server's icons) into ARGB_8888 even when
 * RGB_565 is asked for. Robolectric's legacy decoder keeps RGB_565, which its canvas can't draw.
 */
@Implements(BitmapFactory.class)
public class ShadowAlphaBitmapFactory extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
        // The caller's Options object is changed in place, so it still reads ARGB_8888 afterwards;
        // null options and other configs pass through untouched.
        if (opts != null && opts.inPreferredConfig == Bitmap.Config.RGB_565) opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return ShadowBitmapFactory.decodeStream(is, outPadding, opts);
    }
}
