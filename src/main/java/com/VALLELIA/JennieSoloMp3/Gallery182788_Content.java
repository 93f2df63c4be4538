/*
 * Builds the photo's asset path from the gallery folder and the index from the grid, then asks
 * ImageCache for it. A photo already in memory is shown at once; otherwise the view's tag holds
 * the path until ImageLoadCallback fills the view.
 */
package com.VALLELIA.JennieSoloMp3;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * The photo screen of Gallery182788: shows the photo at the index the grid passes in
 * "index_position"; Up goes back to the grid.
 */
public class Gallery182788_Content extends AndromoActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery182788_activity_title);
        String[] photoFiles = getResources().getStringArray(R.array.Gallery182788_photo_files);
        // A missing index extra shows the first photo.
        String assetPath = "Gallery182788/gallery_883350_781143_182788/" + photoFiles[getIntent().getIntExtra("index_position", 0)];
        ImageView photo = (ImageView) findViewById(R.id.photo);
        // The tag is set before the request, so the callback can tell the view still waits for
        // this path.
        photo.setTag(assetPath);
        BitmapDrawable drawable = ImageCache.getInstance(this).getDrawable(assetPath, new ImageLoadCallback(photo, assetPath));
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            // A cached result means no callback comes, so the tag is cleared here.
            photo.setTag(null);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[] {Gallery182788.class.getName()};
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content);
    }
}
