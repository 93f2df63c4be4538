package android.app.wallpaper;

/**
 * Test-only placeholder: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in
 * its methods, and SDK 35's android-all lacks it, so without it WallpaperManager cannot load.
 */
public final class WallpaperDescription {
}
