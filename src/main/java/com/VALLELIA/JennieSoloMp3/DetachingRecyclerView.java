/*
 * A RecyclerView that drops its adapter whenever it leaves the window, so a detached list keeps
 * neither the adapter nor its item views.
 */
package com.VALLELIA.JennieSoloMp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {

        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        // Passing true removes and recycles the current item views instead of keeping them for a
        // later adapter.
        swapAdapter(null, true);
    }
}
