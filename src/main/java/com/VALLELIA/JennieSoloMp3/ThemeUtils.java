package com.VALLELIA.JennieSoloMp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme's attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour an attribute holds in the context's theme, or -1 when it holds none. */
    public static int getAttrColor(Context context, int attr) {

        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            // -1 is also opaque white (0xFFFFFFFF), so a theme colour of white reads as "none".
            return values.getColor(0, -1);
        }
        finally {
            // The array must be recycled after every obtainStyledAttributes call, which is why it
            // sits in finally.
            values.recycle();
        }
    }

    /** The theme resource an attribute names, or 0 when it names none. */
    public static int getThemeResId(Context context, int attr) {

        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            // 0 is never a valid resource id, so it can safely mean "none".
            return values.getResourceId(0, 0);
        }
        finally {
            values.recycle();
        }
    }

    /** A context that applies the given theme on top of the context's own. */
    public static Context getThemeDefinition(Context context, int themeResId) {

        return new ContextThemeWrapper(context, themeResId);
    }

    /** The foreground colour of a theme: the colour of its primary text. */
    public static int getIconColor(Context theme) {

        return getAttrColor(theme, android.R.attr.textColorPrimary);
    }

    /** The theme's accent colour, or the icon colour where the theme has no accent. */
    public static int getTintColor(Context theme, int iconColor) {

        int accent = getAttrColor(theme, R.attr.colorAccent);
        // A white accent reads as -1, so it also falls back to the icon colour.
        return accent == -1 ? iconColor : accent;
    }
}
