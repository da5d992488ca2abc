package com.welnerex.family;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adjusts its span count to the width of the
 * RecyclerView once it has been laid out.
 */
@SuppressWarnings("WeakerAccess")
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int baseSpanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * A one-off listener that recomputes the span count once the RecyclerView has a width.
     */
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed first, so the layout caused by setSpanCount does not run this listener
                // again.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

                GridLayoutManager lm = (GridLayoutManager) this.recyclerView.getLayoutManager();
                // setSpanCount also overwrites baseSpanCount, so the next computation starts from
                // this result.
                lm.setSpanCount(computeSpanCount(baseSpanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Picks the span count, up to baseSpanCount + 8, whose column width is closest to the screen
     * width divided by baseSpanCount. baseSpanCount must not be 0.
     */
    protected final int computeSpanCount(int baseSpanCount) {

        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            // No (longer?) attached to a RecyclerView

            return baseSpanCount;

        } else if (recyclerView.getWidth() == 0) {
            // RecyclerView has not been 'laid out' yet

            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recyclerView));

            // Until layout the base count is used; the listener set above fixes it afterwards.
            return baseSpanCount;

        } else {
            Context context = recyclerView.getContext();

            if (DisplayUtils.isLargeScreen(context)) {

                int recyclerViewWidthPx = recyclerView.getWidth();
                int deviceColumnWidthPx = (DisplayUtils.getScreenWidthPx(context) / baseSpanCount);

                int minDifference = Integer.MAX_VALUE;
                int oldDifference = Integer.MAX_VALUE;
                int newSpanCount = baseSpanCount;

                // Check if the difference between the device column width and the
                // RecyclerView column width gets smaller as the span count increases.
                //
                // Once the difference gets bigger we'll use the span count that previously yielded
                // the smallest difference, since this should yield the column width that's most
                // compatible with the device column width.

                for (int i = 0; i < 9; i++) {

                    int offsetSpanCount = baseSpanCount + i;

                    // For example, 1200 px wide with base 3 on a 1080 px screen: 1200/3 = 400
                    // against 360 gives 40, 1200/4 = 300 gives 60, so the loop stops and 3 is
                    // kept.
                    int difference = Math.abs((recyclerViewWidthPx / (offsetSpanCount)) - deviceColumnWidthPx);

                    if (difference < minDifference) {
                        minDifference = difference;
                        newSpanCount = offsetSpanCount;

                        oldDifference = difference;
                    } else if (difference > oldDifference) {
                        break;
                    }
                }
                return newSpanCount;
            } else {
                return baseSpanCount;
            }
        }
    }


    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);

        setSpanCount(computeSpanCount(baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // Each explicit count becomes the new base, so computeSpanCount always starts from the
        // last count set.
        baseSpanCount = spanCount;
    }
}
