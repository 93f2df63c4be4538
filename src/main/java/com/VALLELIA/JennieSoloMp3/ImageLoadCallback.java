package com.VALLELIA.JennieSoloMp3;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Shows an image that {@link ImageCache} loaded, unless the view has since been bound to another
 * image: the view's tag names the asset it waits for.
 */
public class ImageLoadCallback {

    private final ImageView imageView;
    private final String assetPath;

    public ImageLoadCallback(ImageView imageView, String assetPath) {

        this.imageView = imageView;
        this.assetPath = assetPath;
    }

    /** Called on the main thread with the loaded image. */
    public void onImageLoaded(BitmapDrawable drawable) {

        // The tag names the asset the view waits for now, so an image loaded for an older binding
        // is dropped. Clearing the tag makes a repeated delivery for this asset do nothing.
        if (assetPath.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
            imageView.setTag(null);
        }
    }
}
