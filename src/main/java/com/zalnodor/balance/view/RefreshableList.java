package com.zalnodor.balance.view;

/**
 * A list that can be refreshed and tells whether it is scrolled to its very top; listeners are
 * told the top state as the list scrolls.
 */
public interface RefreshableList {
    void setScrollListener(ScrollListener listener);

    boolean isAtTop();

    void refresh();

    /**
     * Implemented by whoever reacts when the list reaches or leaves its top.
     */
    public interface ScrollListener {
        void onTopChanged(boolean atTop);
    }
}
