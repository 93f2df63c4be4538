/*
 * Checks that FileAssetProvider serves files from the app's assets through content URIs made of
 * the provider's authority followed by the asset path. Each test compares what the ContentResolver
 * returns, both the opened stream and the query cursor, against the asset read directly from
 * AssetManager, and checks that a path with no asset fails to open and reports no size.
 */
package com.VALLELIA.JennieSoloMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {

    private static final String PHOTO = "Gallery182788/gallery_883350_781143_182788/photo1.jpg";
    private static final Uri PHOTO_URI = Uri.parse("content://com.VALLELIA.JennieSoloMp3.provider.FileAssetProvider/" + PHOTO);

    @Test
    public void opensAnAssetThroughTheResolverAndReportsItsSize() throws Exception {

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        byte[] expected;
        // The bytes read straight from the assets are the reference the provider's output must
        // match.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(PHOTO)) {
            expected = in.readAllBytes();
        }
        try (AssetFileDescriptor afd = resolver.openAssetFileDescriptor(PHOTO_URI, "r");
             InputStream in = afd.createInputStream()) {
            // The descriptor's length must be the asset's exact byte count; readNBytes then reads
            // that many bytes, and they must equal the reference.
            assertEquals(expected.length, afd.getLength());
            org.junit.Assert.assertArrayEquals(expected, in.readNBytes((int) afd.getLength()));
        }
        // The query must return a row giving the same size and, as display name, the URI's last
        // path segment.
        try (Cursor cursor = resolver.query(PHOTO_URI, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(expected.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            assertEquals("photo1.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
    }

    @Test
    public void aMissingAssetIsNotFoundAndHasNoSizeColumn() throws Exception {

        Uri missing = Uri.parse("content://com.VALLELIA.JennieSoloMp3.provider.FileAssetProvider/no/such.jpg");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // openAssetFileDescriptor must throw; reaching the next line means it returned a
        // descriptor, which fails the test.
        try {
            resolver.openAssetFileDescriptor(missing, "r");
            throw new AssertionError("opened a missing asset");
        }
        catch (FileNotFoundException expected) {
            // The exception text is the unable_to_open_file string formatted with the full missing
            // URI.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_open_file, missing), expected.getMessage());
        }
        // The query still returns a cursor for a missing asset, but getColumnIndex gives -1 for
        // SIZE because the column is absent.
        try (Cursor cursor = resolver.query(missing, null, null, null, null)) {
            assertFalse(cursor.getColumnIndex(OpenableColumns.SIZE) >= 0);
        }
    }
}
