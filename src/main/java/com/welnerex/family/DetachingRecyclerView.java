package com.welnerex.family;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// A subclass of RecyclerView that detaches the adapter when the view is detached from its window,
// so the adapter's resources can be cleaned up.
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

// Detach the adapter from the view and call its onDetachedFromRecyclerView().
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true keeps the recycled views in the pool; the adapter is set to null so it no
        // longer holds on to this view.
        swapAdapter(null, true);
    }
}
