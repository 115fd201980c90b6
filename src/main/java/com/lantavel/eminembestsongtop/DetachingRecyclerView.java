/*
 * A RecyclerView that drops its adapter whenever it is detached from a window, so a detached list
 * no longer holds the adapter or its item views; a new adapter has to be set after reattaching.
 */
package com.lantavel.eminembestsongtop;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The super call runs first, then swapAdapter with true removes and recycles the current item
     * views along with clearing the adapter.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Release the adapter once the view has left the window.
        swapAdapter(null, true);
    }
}
