package com.VALLELIA.JennieSoloMp3;

import android.content.Context;

/**
 * The app's theme and the name it shows where no other name is at hand.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /** The theme resource the context runs with. */
    public static int getThemeId(Context context) {

        // This is 0 when the manifest sets no application theme.
        return context.getApplicationInfo().theme;
    }

    /** The string resource of the name shown in place of a missing title: the app's label. */
    public static int resolveNameId(Context context) {

        int labelRes = context.getApplicationInfo().labelRes;
        // Without a label resource (labelRes 0), the app_name string is used.
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /** The text of the name resource that {@link #resolveNameId(Context)} gave. */
    public static String resolveName(Context context, int nameId) {

        return context.getString(nameId);
    }
}
