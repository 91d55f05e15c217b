/*
 * Stand-in for the Android support library's LinearLayoutManager (own code written from the
 * callers): it scrolls the RecyclerView it is set on and reports which rows are fully visible.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    /** Row to scroll to at the next layout, or NO_POSITION. */
    private int pendingPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    /**
     * Scrolls the list so that the row at the position is at the top (as far as the list can
     * scroll), once the rows are laid out.
     */
    public void scrollToPosition(int position) {
        pendingPosition = position;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    /**
     * The position of the first row shown whole, or -1 if none is.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        int count = recyclerView.rows.getChildCount();
        // A pending scroll target counts as visible before layout; the support library reports
        // from laid-out rows only.
        if (pendingPosition >= 0 && pendingPosition < count) {
            return pendingPosition;
        }
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight() - recyclerView.getPaddingTop()
                - recyclerView.getPaddingBottom();
        for (int i = 0; i < count; i++) {
            View row = recyclerView.rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    void onLayoutCompleted() {
        if (pendingPosition == RecyclerView.NO_POSITION) {
            return;
        }
        if (pendingPosition >= 0 && pendingPosition < recyclerView.rows.getChildCount()) {
            recyclerView.scrollTo(0, recyclerView.rows.getChildAt(pendingPosition).getTop());
        }
        pendingPosition = RecyclerView.NO_POSITION;
    }
}
