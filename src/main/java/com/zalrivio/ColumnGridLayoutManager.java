package com.zalrivio;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that allows the number of spans to be specified as the desired number of
 * portrait-oriented grid columns, when it's attached to a RecyclerView with a parent whose width
 * basically matches the device screen width. In such a case, the actual number of spans used will
 * be the desired actual number of columns in portrait mode.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Holds the designated span count, as given to the constructor or setSpanCount; the span count
     * actually applied is computed from it.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef;

    /**
     * @param context   the context
     * @param spanCount the desired number of spans (columns) for the grid
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Computes the effective number of spans (columns) for the grid layout based on the designated
     * number of spans (columns) set for the grid. If the grid is attached to a laid out
     * RecyclerView and adaptive columns are enabled, the span count whose column width comes
     * closest to the portrait column width is chosen, trying up to nine counts starting at the
     * designated one. Otherwise, the effective number of spans is equal to the designated number
     * of spans specified for the grid.
     *
     * @param desiredSpanCount the columnCount set for this grid
     *
     * @return the effective number of spans
     */
    protected final int computeSpanCount(int desiredSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return desiredSpanCount;
        }

        // Before the first layout the width is 0 and no columns can be fitted. The designated
        // count is used for now, and it is worked out again after layout.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ColumnGridLayoutManager.SpanUpdateListener(recyclerView)
            );

            return desiredSpanCount;
        }

        int spanCount;
        Context context = recyclerView.getContext();

        if (ScreenUtils.useAdaptiveColumns(context)) {
            int viewWidth = recyclerView.getWidth();
            int screenWidth = ScreenUtils.getPortraitWidth(context);
            // For example, with a portrait width of 1080 and 3 desired spans, the target column
            // width is 360. In a view 1920 wide, the candidates give 640, 480, 384 and 320, with
            // gaps of 280, 120, 24 and 40, so 5 spans are chosen.
            int itemWidth = screenWidth / desiredSpanCount;
            int maxExtraColumns = 9;
            int currentExcessWidth = Integer.MAX_VALUE; // Larger than any column width
            int optimalExcessWidth = currentExcessWidth;
            int result = desiredSpanCount;
            int currentColumnWidth;
            int currentSpanCount = desiredSpanCount;

            // The search tries desiredSpanCount up to desiredSpanCount+8. Column width only
            // shrinks as the count grows, so once the gap widens it cannot come back down.
            for (int i = 0; i < maxExtraColumns; i++, currentSpanCount++) {
                currentColumnWidth = viewWidth / currentSpanCount;
                currentExcessWidth = Math.abs(currentColumnWidth - itemWidth);

                if (currentExcessWidth < optimalExcessWidth) {
                    optimalExcessWidth = currentExcessWidth;
                    result = currentSpanCount;
                }
                // Already breached the minimum?
                else if (currentExcessWidth > optimalExcessWidth) {
                    break;
                }
            }

            spanCount = result;
        } else {
            spanCount = desiredSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The result bypasses setSpanCount, so spanCount keeps the designated count and a later
        // recompute starts from it rather than from the adapted count.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);

        spanCount = count;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(
            RecyclerView recyclerView
        ) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener only exists from API 16. The listener is removed so
            // that it runs once and does not recompute on every layout pass.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(
                computeSpanCount(spanCount)
            );
        }
    }
}
