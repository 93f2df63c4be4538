package com.VALLELIA.JennieSoloMp3;

import android.app.WallpaperManager;

/**
 * Tells whether this device lets apps set the wallpaper.
 */
public final class WallpaperSupport {

    private WallpaperSupport() {
    }

    /** True where the device has no wallpaper or does not let this app set it. */
    public static boolean isDisabled() {

        WallpaperManager manager = WallpaperManager.getInstance(AndromoApplication.getContext());
        // Either check is enough to refuse: no wallpaper at all, or setting it barred for this
        // app.
        return !manager.isWallpaperSupported() || !manager.isSetWallpaperAllowed();
    }
}
