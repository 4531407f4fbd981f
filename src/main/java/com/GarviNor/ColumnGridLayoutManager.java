package com.GarviNor;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A dynamic GridLayoutManager that adjusts the number of columns according to the width
 * of its RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, so the manager never keeps a RecyclerView alive. It is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /** The count asked for through setSpanCount: each recomputation starts from it. */
    protected int spanCount;

    public ColumnGridLayoutManager(Context p_context, int p_spanCount) {
        super(p_context, p_spanCount);
    }

    @Override
    public void setSpanCount(int p_spanCount) {
        super.setSpanCount(p_spanCount);
        spanCount = p_spanCount;
    }

    // recompute the span count once attached to the RecyclerView
    @Override
    public void onAttachedToWindow(RecyclerView p_view){
        super.onAttachedToWindow(p_view);
        recyclerRef = new WeakReference<>(p_view);
        // At attach time the view may not have been laid out yet. In that case the recomputation
        // is deferred to a layout listener.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView p_view, RecyclerView.Recycler p_recycler) {
        super.onDetachedFromWindow(p_view, p_recycler);
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * Finds the spanCount whose column width is closest to the screen width
     * divided by the given number of columns.
     *
     * @param p_columns the current spanCount value
     * @return the best spanCount value between p_columns and p_columns + 8
     */
    protected final int computeSpanCount(int p_columns) {
    	// check width of central content 
        RecyclerView view = recyclerRef.get();
        if(view == null) { // widget is detached or not configured yet
            return p_columns;
        }

        // view.getWidth() == 0 if the view has not been displayed
        if (view.getWidth() == 0){
            // can't calculate view sizes before layout phase is finished
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(view));
            return p_columns;
        }

        Context context = view.getContext();
        int resultSpanCount = p_columns;
        if (ScreenUtils.isLargeScreen(context)){
            // view width is non-zero here
            int initialViewWidth = view.getWidth();

            // Example: a screen 1200 wide with 3 columns gives a target of 400. For a view 1600
            // wide, 3 columns give 533 (off by 133) and 4 give 400 (off by 0). At 5 columns, 320
            // (off by 80) grows again, the loop stops, and the result is 4.
            final int minColumnWidth = ScreenUtils.getScreenWidth(context) / p_columns;

            int newSpanCount = p_columns;
            int closest = p_columns;
            int closestSoFar = Integer.MAX_VALUE;
            int previousDifference = Integer.MAX_VALUE;
            // Tries at most 9 counts, p_columns through p_columns + 8, and stops at the first rise
            // in difference.
            for (int i = 0; i < 9; i++){
                newSpanCount = p_columns + i;
                int newColumnWidth = initialViewWidth / newSpanCount;
                int difference = Math.abs(newColumnWidth - minColumnWidth);
                if (difference < closestSoFar){
                    closestSoFar = difference;
                    closest = newSpanCount;
                } else if (difference > previousDifference){
                    // differences are growing again: stop searching
                    break;
                }
                previousDifference = difference;
            }
            resultSpanCount = closest;
        }
        return resultSpanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView p_view){
            recyclerView = p_view;
        }

        @Override @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // detach this listener; it is only needed once
            // removeOnGlobalLayoutListener() only exists from API 16. Older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Recomputes from the outer manager's recorded spanCount, now that the view has a
            // width, and leaves that recorded count as it is.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

}
