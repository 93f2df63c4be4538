/*
 * Opens the Gallery182788 screen the way a user reaches it, through the launcher entry, and checks
 * its photo grid, its full-screen photo view and its long-press menu actions. Images load off the
 * main thread, so waitForImages alternates idling the main looper with short sleeps until every
 * view has a drawable, and assertShows then samples one pixel and compares it with the expected
 * colour channel by channel. GraphicsMode NATIVE makes Robolectric decode and draw real bitmaps,
 * which the pixel checks need. The wallpaper tests set storage permission, rationale and activity
 * resolution through Robolectric shadows to steer which path the screen takes.
 */
package com.VALLELIA.JennieSoloMp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    /** The placeholder photos' colours, in the order of Gallery182788_photo_files. */
    private static final int[] COLOURS = {0xC62828, 0x2E7D32, 0x6A1B9A, 0xF9A825};

    /**
     * Builds whichever activity class the intent's component names and runs it through setup
     * (create, start, resume, visible); the intent must carry an explicit component, or
     * getComponent returns null.
     */
    static Activity open(Intent intent) throws Exception {

        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    private static Gallery182788 openGallery() throws Exception {

        // Starts the launcher, taps the gallery entry and opens the intent that tap started.
        return (Gallery182788) open(LauncherTest.tap(LauncherTest.launch(), R.string.Gallery182788_activity_title));
    }

    /** Lets the image loader's thread finish and its results reach the main thread. */
    private static void waitForImages(ImageView... views) throws InterruptedException {

        // At most 200 rounds with 10 ms sleeps, about 2 s; if images are still missing then, the
        // loop just ends and the caller's assertShows meets a null drawable.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            boolean all = true;
            for (ImageView view : views) all &= view.getDrawable() != null;
            if (all) return;
            Thread.sleep(10);
        }
    }

    private static void assertShows(int colour, ImageView view) {

        // The alpha byte is masked off so only red, green and blue are compared.
        int pixel = ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(10, 10) & 0xFFFFFF;
        for (int shift = 0; shift < 24; shift += 8) {
            // Each 8-bit channel may differ by at most 7, allowing for small colour shifts; for
            // example, a sampled 0x102030 against an expected 0x142233 differs by 3, 2 and 4
            // (blue, green, red) and passes.
            assertTrue(Math.abs(((pixel >> shift) & 0xFF) - ((colour >> shift) & 0xFF)) < 8);
        }
    }

    private static ImageView thumbnail(Activity gallery, int position) {

        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so only
        // positions currently bound can be used.
        return recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.thumbnail);
    }

    /** Long-presses a photo and picks the context menu entry with the given title. */
    private static void longPressAndPick(Activity gallery, int position, int titleRes) {

        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        // The long press goes to the item view of the holder at that adapter position.
        AudioScreen.longPressAndPick(gallery, recycler.findViewHolderForAdapterPosition(position).itemView, titleRes);
    }

    @Test
    public void theGridShowsEveryThumbnailFromTheAssets() throws Exception {

        Activity gallery = openGallery();
        // One thumbnail per colour, so grid positions 0 to 3 are checked.
        ImageView[] thumbnails = new ImageView[COLOURS.length];
        for (int i = 0; i < thumbnails.length; i++) thumbnails[i] = thumbnail(gallery, i);
        waitForImages(thumbnails);
        for (int i = 0; i < thumbnails.length; i++) assertShows(COLOURS[i], thumbnails[i]);
    }

    @Test
    public void tappingAPhotoOpensThePhotoScreenOnThatPhoto() throws Exception {

        Activity gallery = openGallery();
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        // The click must start the photo screen with the tapped position in its "index_position"
        // extra, and that screen must show the same photo.
        recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent started = shadowOf(gallery).getNextStartedActivity();
        assertEquals(2, started.getIntExtra("index_position", -1));
        Activity photoScreen = open(started);
        ImageView photo = photoScreen.findViewById(R.id.photo);
        waitForImages(photo);
        assertShows(COLOURS[2], photo);
    }

    @Test
    public void setAsWallpaperAsksForStorageExportsAndOffersTheChooser() throws Exception {

        Activity gallery = openGallery();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Jennie Solo Mp3");
        folder.mkdirs();
        // createNewFile returns true only if no wallpaper.jpg existed; with that name taken, the
        // later check for wallpaper1.jpg shows the export picks a new name rather than
        // overwriting.
        assertTrue(new File(folder, "wallpaper.jpg").createNewFile());

        // After a denial the rationale comes first; its OK asks for the permission.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        longPressAndPick(gallery, 1, R.string.photo_context_menu_wallpaper);
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The permission request issued from the dialog uses request code 2, the same code the
        // result is delivered with below.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric records the request without answering it, so the grant is applied and the
        // result callback called by hand.
        gallery.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        File exported = new File(folder, "wallpaper1.jpg");
        assertTrue(exported.isFile());
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
    }

    @Test
    public void withNoAppForTheChooserTheWallpaperIsSetDirectly() throws Exception {

        Activity gallery = openGallery();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // checkActivities(true) makes startActivity throw when no activity resolves the intent,
        // which sends the screen down the path that sets the wallpaper itself.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        longPressAndPick(gallery, 0, R.string.photo_context_menu_wallpaper);
        // The shadow records the system wallpaper bitmap, so a non-null value shows it was set.
        assertNotNull(shadowOf(WallpaperManager.getInstance(gallery)).getBitmap(WallpaperManager.FLAG_SYSTEM));

        // The success toast appears only after the WALLPAPER_CHANGED broadcast is delivered, which
        // idling the main looper does.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheProviderUriOfThePhoto() throws Exception {

        Activity gallery = openGallery();
        // Position 3 is the fourth photo, photo4.jpg; the shared stream read back through the
        // resolver must match that asset byte for byte.
        longPressAndPick(gallery, 3, R.string.photo_context_menu_share);
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream shared = gallery.getContentResolver().openInputStream(stream);
             InputStream asset = gallery.getAssets().open("Gallery182788/gallery_883350_781143_182788/photo4.jpg")) {
            assertArrayEquals(asset.readAllBytes(), shared.readAllBytes());
        }
    }
}
