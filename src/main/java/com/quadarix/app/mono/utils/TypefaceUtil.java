/*
 * Loads two fonts from app assets on first request and caches each in a static field, so later
 * calls reuse the same Typeface whatever context they pass.
 */
package com.quadarix.app.mono.utils;

import android.content.Context;
import android.graphics.Typeface;

public class TypefaceUtil {
    private static Typeface sTypeFace;
    private static Typeface sSemiboldTypeFace;

    private TypefaceUtil() {
    }

    public static Typeface getSourceSansTypeface(Context context) {
        loadSourceSansTypeface(context);
        return sTypeFace;
    }

    public static Typeface getSansProSemiboldTypeface(Context context){
        loadSansProSemiboldTypeface(context);
        return sSemiboldTypeFace;
    }

    private static void loadSourceSansTypeface(Context context) {
        // Only the first caller's context is used to read the asset.
        if (sTypeFace == null) {
            sTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/sourcesonpro.ttf");
        }
    }

    private static void loadSansProSemiboldTypeface(Context context) {
        if (sSemiboldTypeFace == null) {
            sSemiboldTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/sansprosemibold.otf");
        }
    }
}
