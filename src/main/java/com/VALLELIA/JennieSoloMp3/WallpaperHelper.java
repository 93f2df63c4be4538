package com.VALLELIA.JennieSoloMp3;

import android.app.Activity;
import android.content.Intent;

/**
 * How a photo is made the wallpaper: offered to other apps through a chooser, or, where none takes
 * it, through the system's wallpaper picker when the device has one.
 */
public final class WallpaperHelper {

    private WallpaperHelper() {
    }

    /** Photos are always offered through the "set as" chooser. */
    public static boolean useChooser() {

        // Callers take this as the first way to offer a photo, before any fallback.
        return true;
    }

    /** True where the device has a wallpaper picker to fall back on. */
    public static boolean hasFallback() {

        // Null means no installed activity handles ACTION_SET_WALLPAPER, so there is nothing to
        // fall back on.
        return new Intent(Intent.ACTION_SET_WALLPAPER)
                .resolveActivity(AndromoApplication.getContext().getPackageManager()) != null;
    }

    /** Opens the device's wallpaper picker. */
    public static void runFallback(Activity activity) {

        // Untitled chooser, so the user picks when several wallpaper pickers are installed.
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), null));
    }
}
