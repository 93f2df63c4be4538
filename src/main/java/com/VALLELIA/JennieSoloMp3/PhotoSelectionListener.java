package com.VALLELIA.JennieSoloMp3;

/**
 * Told which photo of a gallery grid was tapped.
 */
public interface PhotoSelectionListener {

    /**
     * The position is that of the tapped photo within the grid.
     */
    void onPhotoSelected(int position);
}
