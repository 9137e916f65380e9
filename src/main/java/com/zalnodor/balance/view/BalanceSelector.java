package com.zalnodor.balance.view;

/**
 * A view whose balance selection can be switched on and filtered; listeners are told when filter
 * mode changes.
 */
public interface BalanceSelector {
    void setSelectionListener(SelectionListener listener);

    boolean isSelectionEnabled();

    void refresh();

    public interface SelectionListener {
        void onSelectionChanged(boolean filterMode);
    }
}
