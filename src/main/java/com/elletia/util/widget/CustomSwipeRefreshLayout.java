/*
 * Wraps the pull-to-refresh container so it also drives paging on a list and toggles a bubble on
 * vertical drags. setListView makes this object the list's scroll listener. Each scroll then
 * updates the page counters, and near the end of the list onLoadMore is called with the next page
 * number. dispatchTouchEvent compares each move with the last finger-down position to show or hide
 * the bubble, then hands the event on unchanged. finishRefresh stops the spinner and
 * finishLoadingMore hides the footer view.
 */
package com.elletia.util.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {
    private View overScrollFooter;
    private ListView listView;
    private BubbleDisplayListener bubbleDisplayListener;

    private OnLoadMoreListener loadMoreListener;
    private int currentPage;
    private int previousTotal;
    /**
     * Starts true so that the first scroll reporting items counts as a page arriving, for example
     * total 20 > previousTotal 0 gives previousTotal 20 and currentPage 1.
     */
    private boolean loadingMore;
    /**
     * How many items from the end of the list the first visible item may be before the next page
     * is requested.
     */
    private int visibleThreshold;

    double prevPosY = 0;

    boolean isFingerMovingDown = true;
    /**
     * Y of the last ACTION_DOWN. Every later move is measured against it, not against the previous
     * move.
     */
    private double swipeY = 0;

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
        initLoader(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLoader(context);
    }


    private void initLoader(Context context) {
        //list loader
        visibleThreshold = 5;
        currentPage = 0;
        previousTotal = 0;
        loadingMore = true;

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (bubbleDisplayListener != null){
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    swipeY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int moveThreshold = 30;
                    // With a down at 100, a move to 135 (+35) shows the bubble and a move to 65
                    // (-35) hides it. Moves within ±30 do nothing. Each qualifying move event
                    // calls the listener again.
                    if (event.getY() - swipeY >= moveThreshold) {
                        bubbleDisplayListener.showBubble();
                    } else if (event.getY() - swipeY <= -moveThreshold) {
                        bubbleDisplayListener.hideBubble();
                    }
                    break;
            }
        }
        // Always reached, so the bubble logic never consumes the event or blocks the refresh
        // gesture.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Loading data
        if (loadingMore) {
            // A larger total means the requested page has been appended, which frees the next
            // request.
            if (totalItemCount > previousTotal) {
                loadingMore = false;
                previousTotal = totalItemCount;
                currentPage++;
            }
        }
        // With 20 items, 8 visible and first visible 7: 20-8=12 ≤ 7+5=12, so a page is requested.
        // loadingMore is set to true even with no listener, so no further request is made until
        // the total grows.
        if (!loadingMore && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            // Ask to load more data
            if (loadMoreListener != null)
                loadMoreListener.onLoadMore(currentPage);
            loadingMore = true;
        }

    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page);
    }

    public interface BubbleDisplayListener {
        void showBubble();
        void hideBubble();
    }

    public void finishRefresh() {
        this.setRefreshing(false);
    }

    public void finishLoadingMore() {
        overScrollFooter.setVisibility(View.INVISIBLE);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listLoadMoreListener) {
        this.loadMoreListener = listLoadMoreListener;
    }

    public void setBubbleDisplayListener(Object listener){
        this.bubbleDisplayListener = (BubbleDisplayListener)listener;
    }

    public void setOverScrollFooter(View view) {
        this.overScrollFooter = view;
    }

    public ListView getListView() {
        return listView;
    }

    public void setListView(ListView lv) {
        this.listView = lv;
        // Becomes the list's single scroll listener, replacing any listener set earlier on that
        // list.
        this.listView.setOnScrollListener(this);
    }
}
