/*
 * Shows a grid of photo thumbnails from packaged assets and lets the user open a photo, set one as
 * wallpaper, or share it. onCreate sizes square cells from the display and installs a
 * PhotoAdapter. Its view holders report taps back to onPhotoSelected through
 * PhotoSelectionListener and build long-press menus where the group id picks the action and the
 * item id carries the adapter position. onContextItemSelected sends wallpaper requests through a
 * storage-permission check, keeping the position in pendingPosition so onRequestPermissionsResult
 * can resume with setAsWallpaper. setAsWallpaper either streams the asset into WallpaperManager or
 * exports it with exportToGallery and hands a media store uri to a chooser, while wallpaperPending
 * is shared with WallpaperReceiver to show a success toast.
 */
package com.VALLELIA.JennieSoloMp3;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery182788 extends AndromoActivity implements PhotoSelectionListener {
    /**
     * Created in onCreate only when the layout has a recycler view; stays null otherwise.
     */
    Gallery182788.PhotoAdapter adapter;

    /**
     * Set to 2 before any wallpaper permission request and reused by the rationale dialog's OK
     * button, so the request is recognised in onRequestPermissionsResult.
     */
    int pendingRequestCode;

    protected RecyclerView.LayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Shared by all instances; isParentReachable queries it with the "material" key.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeHelper only while it is still -1.
     */
    int themeId = -1;
    private int lastThemeId = -1;
    /**
     * Set just before a direct WallpaperManager write and cleared on failure or by
     * WallpaperReceiver, so the success toast appears only for a change this activity started.
     */
    private boolean wallpaperPending = false;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two must stay paired, since
     * unregistering a receiver that is not registered throws.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    /**
     * Edge length in pixels of each square thumbnail, computed in onCreate; 0 until then.
     */
    private int itemSize = 0;

    /**
     * Number of grid columns, chosen in onCreate so the cells cover the full display width.
     */
    private int spanCount = 0;

    private static boolean shareEnabled;

    private static boolean wallpaperEnabled;

    static {
        // Both flags are static so the static view holder can read them when deciding whether to
        // attach a context menu; sharing is always on, and wallpaper depends on WallpaperSupport.
        shareEnabled = true;
        wallpaperEnabled = !(WallpaperSupport.isDisabled());
    }
    
    // 0 = list, 1 = grid
    private int layoutMode = 1;
    /**
     * Adapter position of the photo waiting to become wallpaper, kept across the asynchronous
     * permission request.
     */
    private int pendingPosition;

    /**
     * Copies the asset at the given photo index into the public Pictures folder under "Jennie Solo
     * Mp3" and asks the media scanner to index it, so other apps can see the image. Wallpaper
     * exports always use the base name "wallpaper" and keep the asset's extension. The returned
     * uri points at the copy; if the asset path is empty or the copy fails it is null.
     */
    private Uri exportToGallery(int index, boolean wallpaper) {
        Uri uri = null;
        String assetPath = getAssetPath(index);
        // An empty path means the photo entry is blank, so nothing is exported and null is
        // returned.
        if( (assetPath!="") && (Uri.parse(assetPath)!=null)) {
            uri = Uri.parse(assetPath);
            String fileName = uri.getLastPathSegment();
            // A name without a dot has no extension.
            int dot = fileName != null ? fileName.lastIndexOf(".") : -1;
            // Example: for "pic.png" the last dot is at index 3, giving the extension ".png";
            // "pic" has no dot and gives an empty extension.
            String extension = dot >= 0 ? fileName.substring(dot) : "";
            String baseName;
            // A wallpaper export is named "wallpaper" plus the asset's extension, so repeated
            // exports get numbered names from uniqueFilePath instead of overwriting each other.
            if(wallpaper) {
                if(fileName != null && ! "".equals(fileName)) {
                    baseName = "wallpaper";
                    extension = dot >= 0 ? fileName.substring(dot) : "";
                } else {
                    baseName = "wallpaper";
                    extension = ".jpg";
                }
            } else {
                // Without a usable last path segment the copy falls back to a .jpg name.
                if(fileName != null && ! "".equals(fileName)) {
                    baseName = fileName;
                } else {
                    baseName = "image";
                    extension = ".jpg";
                }
            }
            File directory = null;
            // From API 8 the platform's public Pictures directory is used; older devices build the
            // same folder by hand under the external storage root.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                String dirString = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "Jennie Solo Mp3";
                directory = new File(dirString);
            } else {
                String dirString = Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Jennie Solo Mp3";
                directory = new File(dirString);
            }
            if(directory!=null) {
                if(!directory.exists()) {
                    // The result of mkdirs is not checked; if the folder cannot be made, opening
                    // the output file in copyStream throws and the method returns null.
                    directory.mkdirs();
                }
                String dirPath = directory.getAbsolutePath();
                String filePath = dirPath;
                if(filePath!=null) {
                    filePath = uniqueFilePath(dirPath,baseName,extension);
                }
                File file = null;
                if(filePath!=null) {
                    uri = Uri.parse(filePath);
                    if(uri!=null) {
                        file = new File(uri.getPath());
                    }
                } else {
                    uri = null;
                }
                if(file!=null) {
                    AssetFileDescriptor afd = null;
                    AssetManager assets = getResources().getAssets();
                    try {
                        // openFd works only for assets stored uncompressed in the package; a
                        // compressed asset throws IOException, which ends in a null result.
                        afd = assets.openFd(assetPath);
                        copyStream(afd, file);
                        // The scan broadcast asks the media store to index the new file, which
                        // setAsWallpaper then queries by path.
                        Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        sendBroadcast(i);
                    } catch(IOException e) {
                        e.printStackTrace();
                        // No copy, so no uri to act on.
                        uri = null;
                    }
                }
            }
        }
        return uri;
    }

    private static String uniqueFilePath(String baseDir, String prefix, String suffix) {
        String uniqueName = prefix + suffix;
        File file = new File(baseDir, uniqueName);
        int count = 0;
        while(file.exists()) {
            uniqueName = prefix + (++count) + suffix;
            file = new File(baseDir, uniqueName);
        }
        return "file://" + baseDir + File.separator + uniqueName;
    }

    /**
     * Copies the contents of an asset into a file. Both streams are closed afterwards.
     * @param afd AssetFileDescriptor
     * @param out Destination file
     * @throws IOException if an error occurs during the copy process.
     */
    private static void copyStream(AssetFileDescriptor afd, File out) throws IOException {
        // Copies in 8 KB chunks; read returns -1 at end of stream, which ends the loop.
        byte[] buffer = new byte[8192];
        int numBytesRead;
        InputStream afdIn = null;
        BufferedInputStream in = null;
        BufferedOutputStream bufferedOut = null;
        try {
            afdIn = afd.createInputStream();
            in = new BufferedInputStream(afdIn);
            bufferedOut = new BufferedOutputStream(new FileOutputStream(out));
            while ((numBytesRead = in.read(buffer)) != -1) {
                bufferedOut.write(buffer, 0, numBytesRead);
            }
        } catch (IOException e) {
            // Logged and rethrown so that exportToGallery can set its result to null.
            e.printStackTrace();
            throw e;
        } finally {
            // Closing each buffered stream also closes the stream it wraps.
            try {
                if (null != in) {
                    in.close();
                }
                if (null != bufferedOut) {
                    // Closing flushes the output buffer, so bytes still held there are written at
                    // this point; a failure here is rethrown too.
                    bufferedOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * index is a position in Gallery182788_photo_files, the same position the grid uses. An empty
     * entry yields an empty path, which callers treat as "nothing to act on".
     */
    private String getAssetPath(int index) {
        String assetPath = "";
        // Read afresh on each call; an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        String[] photoFiles = getResources().getStringArray(R.array.Gallery182788_photo_files);
        if(!"".equals(photoFiles[index])) {
            // Example: the entry "p1.jpg" becomes
            // "Gallery182788/gallery_883350_781143_182788/p1.jpg", the same prefix the adapter
            // uses for thumbnails.
            assetPath = "Gallery182788/gallery_883350_781143_182788/" + photoFiles[index];
        }
        return assetPath;
    }

    /**
     * Does nothing when wallpaper support is off. Before API 9, unless WallpaperHelper asks for a
     * chooser, the asset bytes go straight into WallpaperManager. Otherwise the asset is exported
     * with exportToGallery, mapped to a media store uri, and offered to other apps through an
     * ACTION_ATTACH_DATA chooser.
     */
    private void setAsWallpaper(int index) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useChooser()) {
                String assetPath = getAssetPath(index);
                if (assetPath != "") {
                    try {
                        // Set before setStream so that the wallpaper-changed broadcast finds it
                        // true and WallpaperReceiver shows the success toast.
                        wallpaperPending = true;
                        InputStream in = getResources().getAssets().open(assetPath);
                        WallpaperManager manager = WallpaperManager.getInstance(this);
                        try {
                            manager.setStream(in);
                        } finally {
                            // The asset stream is closed whether or not setStream succeeds.
                            in.close();
                        }
                        return;
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            } else if (!wallpaperEnabled) {
                return;
            }
            // Reached on API 9 and later, when a chooser is requested, or when the direct branch
            // found an empty asset path.
            String assetPath = getAssetPath(index);
            if (assetPath != "") {
                Uri wallpaperUri = null;
                Uri chooserUri = null;
                // wallpaperEnabled is always true inside this block, so the export takes the
                // wallpaper naming branch.
                wallpaperUri = exportToGallery(index, wallpaperEnabled);
                if (wallpaperUri == null) {
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }

                File file = new File(wallpaperUri.getPath());
                String path = file.getAbsolutePath();

                // Looks for an existing media store row whose DATA column equals the exported
                // file's path; a match reuses its id to build a content uri ending in that id,
                // such as .../media/42.
                Cursor cur = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Images.ImageColumns._ID
                }, MediaStore.Images.ImageColumns.DATA + "=? ", new String[]{
                        path
                }, null);
                if (cur != null && cur.moveToFirst()) {
                    int imageId = cur.getInt(cur.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    chooserUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
                } else if (file.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.ImageColumns.DATA, path);
                    chooserUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                // The cursor is closed on both branches, whether or not a row matched.
                if (cur != null) {
                    cur.close();
                }

                if (chooserUri != null) {
                    // ACTION_ATTACH_DATA with an image uri lets the user choose an app that
                    // accepts the image; the grant flags let that app open the content uri.
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(chooserUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(chooser);
                        return;
                    } catch (ActivityNotFoundException e) {
                        // If no app can handle the chooser, WallpaperHelper's fallback runs when
                        // it has one; otherwise the asset is written to WallpaperManager directly,
                        // as in the older-device branch, with the same pending flag and failure
                        // toast.
                        if(WallpaperHelper.hasFallback()) {
                            WallpaperHelper.runFallback(this);
                        } else {
                            try {
                                String assetPath2 = getAssetPath(index);
                                if (assetPath2 != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream in2 = getResources().getAssets().open(assetPath2);
                                        WallpaperManager manager2 = WallpaperManager.getInstance(this);
                                        try {
                                            manager2.setStream(in2);
                                        } finally {
                                            in2.close();
                                        }
                                        return;
                                    } catch (IOException e3) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                                return;
                            } catch (NullPointerException e4) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the detail screen for the tapped position, passed as the "index_position" extra. The
     * class is looked up by name, and if it cannot be found the tap does nothing. CLEAR_TOP clears
     * any activities above an existing detail instance in the task instead of stacking a second
     * one.
     */
    @Override
    public final void onPhotoSelected(int position) {
        Intent intent = null;
        try {
            Class detailClass = Class.forName("com.VALLELIA.JennieSoloMp3.Gallery182788_Content");
            intent = new Intent(this,detailClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position",position);
            ActivityLauncher.start(this,intent);
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery182788_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the menu built in PhotoViewHolder: the group id picks the action (1 wallpaper, 3
     * share) and the item id is the adapter position. An item id of -1 goes to the superclass
     * unchanged.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // The export writes to public storage, so WRITE_EXTERNAL_STORAGE must be granted
            // first. Otherwise a request is made, after a rationale dialog when Android says one
            // should be shown, and setAsWallpaper resumes in onRequestPermissionsResult using
            // pendingPosition.
            case 1: if(wallpaperEnabled) {
                this.pendingRequestCode = 2;
                pendingPosition = itemId;
                int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if(permission != PackageManager.PERMISSION_GRANTED) {
                    if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        String message = getString(R.string.file_save_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Cancel leaves the permission unrequested and the wallpaper
                                // unset.
                                if (which != DialogInterface.BUTTON_POSITIVE) {
                                    return;
                                }
                                ActivityCompat.requestPermissions(Gallery182788.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingRequestCode);
                            }
                        };
                        AlertDialog dialog = new AlertDialog.Builder(this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener).create();
                        dialog.show();
                        return true;
                    }
                    // Request code 2 matches pendingRequestCode and the check in
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 2);
                    return true;
                }
                // The permission is already held, so the wallpaper is set at once.
                setAsWallpaper(pendingPosition);
            }
                return true;
            // Sharing sends the asset through a content uri under the app's own provider
            // authority, so no file is exported and no permission is asked; every photo is
            // declared as JPEG.
            case 3: if(shareEnabled) {
                Intent shareIntent = null;
                if(shareEnabled) {
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/jpeg");
                    String resourcePath = getAssetPath(itemId);
                    // A blank entry has no asset, so no chooser is started.
                    if (resourcePath != "") {
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.VALLELIA.JennieSoloMp3.provider.FileAssetProvider/" + resourcePath));
                        shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                    } else {
                        shareIntent = null;
                    }
                }
                if(shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
                return true;
            // Group 2 is consumed with no action; PhotoViewHolder adds only groups 1 and 3.
            case 2: return true;
            default: break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);
        // The theme is resolved only once; a value already set is kept.
        if(themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }
        setToolbarTitle(R.string.Gallery182788_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if(recyclerView!=null) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // Cells aim for a third of the shorter screen side. Example: a 1000x1400 display gives
            // min(333, 466) = 333 and 1000/333 = 3 columns.
            itemSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            spanCount = display.getWidth() / itemSize;
            // Rounds the column count up when the division left a remainder: 3 < 1000/333.0 (about
            // 3.003), so it becomes 4 and the cells are recomputed as 1000/4 = 250 pixels wide.
            if(spanCount < (double)display.getWidth()/itemSize) {
                spanCount++;
            }
            itemSize = display.getWidth() / spanCount;
            recyclerView.setHasFixedSize(true);
            // GridLayoutManager extends LinearLayoutManager, so either fits this variable;
            // layoutMode starts at 1 and is not reassigned in this class, so the grid is used.
            LinearLayoutManager startingLayoutManager = null;
            switch(layoutMode) {
                case 0:
                    startingLayoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    startingLayoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    startingLayoutManager = new LinearLayoutManager(this);
                    break;
            }
            layoutManager = startingLayoutManager;
            recyclerView.setLayoutManager(layoutManager);
            // This activity is passed both as context and as the PhotoSelectionListener that
            // receives taps.
            adapter = new Gallery182788.PhotoAdapter(this, itemSize, this);
            if(layoutMode == 1) {
                // Spacing decoration is added only for the grid layout.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4f));
            }
            recyclerView.setAdapter(adapter);
        }
        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 2, the wallpaper storage request, is handled here; a denial or an
        // empty result, as when the request is interrupted, does nothing.
        if(requestCode!=2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsWallpaper(pendingPosition);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Runs on every system wallpaper change but toasts only when wallpaperPending is set, then
     * clears it so one change gives one toast; changes made through the chooser leave the flag
     * false and give no toast.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                wallpaperPending = false;
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
            }
            return;
        }
    }

    /**
     * Binds thumbnails for the Gallery182788_photo_index_files array, while getAssetPath reads
     * Gallery182788_photo_files; menu actions pass adapter positions into getAssetPath, so the two
     * arrays must keep matching entries at the same positions.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        int photoFilesArrayId = R.array.Gallery182788_photo_index_files;
        String[] photoFiles;
        private ImageCache imageCache = null;
        private final LayoutInflater inflater;
        private int thumbSize;
        Resources resources;
        private PhotoSelectionListener listener;

        public PhotoAdapter(Context context, int thumbSize, PhotoSelectionListener listener) {
            inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);
            resources = context.getResources();
            // Read once at construction; the item count is this array's length.
            photoFiles = resources.getStringArray(photoFilesArrayId);
            this.thumbSize = thumbSize;
            this.listener = listener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder gridViewHolder = (PhotoViewHolder) holder;
            if(gridViewHolder!=null) {
                if(gridViewHolder.thumbnail!=null) {
                    // The asset path is stored as the view's tag and given to ImageLoadCallback
                    // before asking the cache; when a drawable comes back at once it is shown and
                    // the tag cleared, otherwise the view is left for the callback.
                    String imageAssetPath = "Gallery182788/gallery_883350_781143_182788/" + photoFiles[position];
                    ImageLoadCallback callback = new ImageLoadCallback(gridViewHolder.thumbnail,imageAssetPath);
                    gridViewHolder.thumbnail.setTag(imageAssetPath);
                    BitmapDrawable drawable = imageCache.getDrawable(imageAssetPath,callback);
                    if(drawable!=null) {
                        gridViewHolder.thumbnail.setImageDrawable(drawable);
                        gridViewHolder.thumbnail.setTag(null);
                    }
                }
            }
        }


        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with the parent's context instead of the stored inflater; attachToRoot is
            // false because RecyclerView adds the view itself.
            View photoView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(photoView, thumbSize, listener);
        }

        /**
         * Forwards taps to the listener and, when wallpaper or sharing is enabled, builds the
         * long-press menu.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnCreateContextMenuListener {
            private PhotoSelectionListener listener;
            ImageView thumbnail = null;

            public PhotoViewHolder(View itemView, int thumbSize, PhotoSelectionListener listener) {
                super(itemView);
                this.listener = listener;
                itemView.setOnClickListener(this);
                if(wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if(thumbnail != null) {
                    // Sizes each thumbnail as a square of thumbSize pixels so grid cells match the
                    // width computed in onCreate.
                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(thumbSize,thumbSize);
                    thumbnail.setLayoutParams(imageParams);
                }
            }

            @Override
            public final void onClick(View v) {
                if (listener != null) {
                    // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a layout
                    // is pending; that value is passed on unchanged.
                    int position = getAdapterPosition();
                    listener.onPhotoSelected(position);
                }
                return;
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int groupId = 0;
                // The position becomes the menu item id, which onContextItemSelected reads back as
                // the photo index; a NO_POSITION of -1 makes it defer to the superclass.
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    groupId = 1;
                    int order = 0;
                    menu.add(groupId, position, order, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    // Group ids 1 and 3 select the action in onContextItemSelected; both items use
                    // order 0, so they appear in the order they are added.
                    groupId = 3;
                    int order = 0;
                    menu.add(groupId, position, order, R.string.photo_context_menu_share);
                }
            }
        }
    }
}
