/*
 * Sizes a ListView to its content, up to a maximum number of rows, so it can sit inside a
 * scrolling parent. When the height is not fixed, onMeasure measures up to maxListItemsView rows
 * and adds their dividers. When the list holds more items than that maximum, touches ask the
 * parent not to intercept, so the list scrolls on its own.
 */
package templates;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class NestedListView extends ListView implements View.OnTouchListener, AbsListView.OnScrollListener {
    /**
     * Rows counted by onMeasure, and the item count above which touches are kept from the parent;
     * the constructor raises it to 10 on API 19 and later.
     */
    private int maxListItemsView = 5;
    private int listViewTouchAction = -1;

    public NestedListView(Context context) {
        super(context);
        setOnScrollListener(this);
        setOnTouchListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            maxListItemsView = 10;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (this.getAdapter() != null && this.getAdapter().getCount() > maxListItemsView) {
            if (listViewTouchAction == MotionEvent.ACTION_MOVE) {
                this.scrollBy(0, -1);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Both values come from heightMeasureSpec; under EXACTLY the height measured by super is
        // kept.
        int widthMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(heightMeasureSpec);

        int height;
        if (widthMode != MeasureSpec.EXACTLY) {
            height = 0;
            ListAdapter listAdapter = getAdapter();
            if (listAdapter != null && !listAdapter.isEmpty()) {
                int listPosition;
                for (listPosition = 0; listPosition < listAdapter.getCount() && listPosition < maxListItemsView; listPosition++) {
                    View listItem = listAdapter.getView(listPosition, null, this);
                    // Each row is a fresh view from the adapter, measured with the list's own
                    // specs, e.g. three 40-pixel rows with a 2-pixel divider give 120 plus 6, so
                    // 126.
                    listItem.measure(widthMeasureSpec, heightMeasureSpec);
                    height += listItem.getMeasuredHeight();
                }

                height += this.getDividerHeight() * listPosition;
            }

            // Under AT_MOST the sum is capped at the allowed size.
            if (widthMode == MeasureSpec.AT_MOST && height > widthSize) {
                if (height > widthSize) {
                    height = widthSize;
                }
            }
        } else {
            height = this.getMeasuredHeight();
        }
        setMeasuredDimension(this.getMeasuredWidth(), height);
    }

    public boolean onTouch(View v, MotionEvent event) {
        if (this.getAdapter() != null && this.getAdapter().getCount() > maxListItemsView) {
            if (listViewTouchAction == MotionEvent.ACTION_MOVE) {
                this.scrollBy(0, 1);
            }
            // Stops the parent from taking the gesture, so only the list scrolls.
            v.getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Returning false lets the list still handle the touch itself.
        return false;
    }

    public int getMaxListItemsView() {
        return maxListItemsView;
    }

    public void setMaxListItemsView(int maxListItemsView) {
        this.maxListItemsView = maxListItemsView;
        invalidate();
    }

}
