/*
 * Each cell gets half the gap on all four sides, so the halves of two neighbours add up to the
 * full gap between them.
 */
package com.VALLELIA.JennieSoloMp3;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Puts an even gap, given in dp, around every cell of a grid.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int halfSpacing;

    public GridSpacingDecoration(Context context, float spacingDp) {

        // Example: 8 dp on a screen with density 2.0 is 16 px, giving 8 px per side.
        halfSpacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp,
                context.getResources().getDisplayMetrics()) / 2f);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
