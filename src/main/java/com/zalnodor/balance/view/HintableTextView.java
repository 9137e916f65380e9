/*
 * Keeps one internal click listener permanently installed on the text view and sends every click
 * through it. A listener the caller sets is only stored, runs first on each click, and then this
 * view is passed to a TooltipPopup built from the hint, but only when a non-empty hint has been
 * set.
 */
package com.zalnodor.balance.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

/**
 * Декоратор для класса {@link AppCompatTextView}.
 * Оборачивает установленный пользователем обработчик нажатий и при нажатии показывает всплывающую подсказку,
 * если она задана.
 */
public class HintableTextView extends AppCompatTextView {

    private String balanceHint;
    /**
     * Holds the caller's listener; passing null clears only this field, so the view stays
     * clickable and still shows the hint.
     */
    private OnClickListener userClickListener;
    private OnClickListener internalClickListener;


    public HintableTextView(Context context) {
        super(context);
        setUpClickListener();
    }

    public HintableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpClickListener();
    }

    public HintableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUpClickListener();
    }

    public void setBalanceHint(String hint) {
        this.balanceHint = hint;
    }

    private void setUpClickListener() {
        this.internalClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (userClickListener != null) {
                    userClickListener.onClick(v);
                }
                final Context context = getContext();
                if (!TextUtils.isEmpty(balanceHint)) {
                    new TooltipPopup(balanceHint).show(context, HintableTextView.this);
                }

            }
        };
        // Installed through super because the overridden setOnClickListener below only stores the
        // caller's listener.
        super.setOnClickListener(internalClickListener);
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        this.userClickListener = l;
    }

}
