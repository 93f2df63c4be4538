/*
 * Serves the app's asset files to other apps by content URI, where the URI path minus its leading
 * slash is the asset name. onCreate caches the AssetManager that openAssetFile, openTypedAssetFile
 * and query all read through. Insert, update and delete change nothing, and openFile returns null,
 * so readers must use the asset descriptor methods. Every URI reports the type image/jpeg.
 */
package com.VALLELIA.JennieSoloMp3;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 *     ContentProvider that provides access to the assets folder.
 * </p>
 */
public class FileAssetProvider extends ContentProvider {

    /**
     * Set once in onCreate and shared by both open methods and query.
     */
    private AssetManager assetManager;

    private static String buildErrorMessage(Uri uri) {

        // Builds the message for every FileNotFoundException here by formatting the
        // unable_to_open_file string with the full requested URI.
        final Context context = AndromoApplication.getContext();
        return context.getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        return 0;
    }

    @Override
    public String getType(Uri uri) {

        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        return null;
    }

    @Override
    public boolean onCreate() {

        assetManager = getContext().getAssets();

        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {

        String path = uri.getPath().substring(1); // Removing first "/" but keeping relative path
        if (path == null) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
        else {
            try {
                // openFd works only on assets stored uncompressed in the package, so a missing or
                // compressed asset raises IOException, rethrown as FileNotFoundException as
                // ContentProvider callers expect.
                return assetManager.openFd(path);
            }
            catch (IOException e) {
                throw new FileNotFoundException(buildErrorMessage(uri));
            }
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {

        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {

        String path = uri.getPath().substring(1); // Removing first "/" but keeping relative path
        if (path == null) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
        else {
            try {
                // The MIME filter and options are ignored, so this opens exactly what
                // openAssetFile would.
                return assetManager.openFd(path);
            }
            catch (IOException e) {
                throw new FileNotFoundException(buildErrorMessage(uri));
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // A path of "/img/a.jpg" becomes the asset name "img/a.jpg".
        String path = uri.getPath().substring(1);

        // Stays 0 when the asset cannot be opened or is empty, and that 0 selects the shorter
        // column set below.
        long fileSize = 0;

        if (path != null) {
            try {
                AssetFileDescriptor afd = assetManager.openFd(path);
                if (afd != null) {
                    fileSize = afd.getLength();
                    afd.close();
                }
            }
            catch (IOException ignored) {
            }
        }

        // With size 0 the SIZE column is left out rather than reported as 0; a 2048-byte asset
        // gives four columns.
        String[] columns = fileSize == 0 ? new String[] {OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA} : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        // DISPLAY_NAME and DATA both get the last path segment, so "/img/a.jpg" yields "a.jpg" for
        // each, not a file system path.
        matrixCursor.addRow(fileSize == 0 ? new Object[] {uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()} : new Object[] {uri.getLastPathSegment(), fileSize, "image/jpeg", uri.getLastPathSegment()});

        return matrixCursor;
    }

    @Override
    public int update(Uri uri, ContentValues cv, String whereClause, String[] whereArgs) {

        return 0;
    }
}
