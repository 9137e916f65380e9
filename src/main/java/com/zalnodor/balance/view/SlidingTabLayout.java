/*
 * Scrollable tab bar bound to a ViewPager. It adds one tab view per adapter page to a
 * SlidingTabStrip child and rebuilds them all whenever the adapter reports a data change. Tapping
 * a tab selects its page, or calls the selected-tab listener if that page is already current. Page
 * scroll events move the strip's indicator and scroll this view so the active tab stays in view
 * with a small leading gap, then go on to the caller's page listener. setCustomTabView has to come
 * before setViewPager, since tabs are built from the layout ids current at that moment.
 */
package com.zalnodor.balance.view;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnodor.balance.R;
import com.zalnodor.balance.VersionUtils;
import com.zalnodor.balance.core.util.AppUtils;

public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * 24 dp in pixels, e.g. 48 px at density 2.0; this gap is left before a scrolled-to tab so
     * part of the previous tab stays visible.
     */
    private final int tabScrollOffset;
    private final SlidingTabStrip tabStrip;
    private ViewPager viewPager;
    /**
     * The pager itself gets a PageChangeHandler, which forwards each event to this listener.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Zero means no custom layout, so default tab views are built.
     */
    private int tabLayoutResId;
    private int tabTitleResId;
    private OnClickListener selectedTabClickListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        tabScrollOffset = (int) (24 * getResources().getDisplayMetrics().density);
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    public void setDividerColors(int... colors) {
        tabStrip.setDividerColors(colors);
    }


    /**
     * PageChangeHandler reads this field on each event, so it can be set before or after
     * setViewPager.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
        tabLayoutResId = layoutResId;
        tabTitleResId = textViewId;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs go first, so a new pager, or null, never keeps tabs from the previous one.
        this.tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            // Replaces any listener set directly on the pager; callers use this class's
            // setOnPageChangeListener instead.
            viewPager.setOnPageChangeListener(new PageChangeHandler());
            // The pager must already have its adapter here; each reported change rebuilds every
            // tab from scratch.
            viewPager.getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    SlidingTabLayout.this.tabStrip.removeAllViews();
                    populateTabs();
                }
            });
            populateTabs();
        }
    }

    /**
     * Create a default view to be used for tabs. This is called if a custom tab view is not set via
     * {@link #setCustomTabView(int, int)}.
     */
    private TextView createDefaultTabView(Context context) {
        TextView textView = null;

        boolean lightTheme = AppUtils.isLightTheme(context);

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);

        if (lightTheme) {
            if (VersionUtils.hasMarshmallow()) {
                textView.setTextAppearance(R.style.Text_TabLight);
            } else {
                textView.setTextAppearance(context, R.style.Text_TabLight);
            }
            // Zero width with weight 1 shares the strip's width equally among the light-theme
            // tabs.
            textView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            textView.setTextColor(ContextCompat.getColor(context, R.color.tab_text_color));
        }

        TypedValue outValue = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        // The theme's selectable-item background; in the dark theme populateTabs later replaces it
        // with tab_selector.
        theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        textView.setBackgroundResource(outValue.resourceId);

        if (lightTheme) {
            TypedValue tabTextColorValue = new TypedValue();
            theme.resolveAttribute(R.attr.balanceTabTextColor, tabTextColorValue, true);
            try {
                // The light-theme text color comes from the theme attribute; a missing resource is
                // logged and the style's color stays.
                textView.setTextColor(ContextCompat.getColorStateList(context, tabTextColorValue.resourceId));
            } catch (Resources.NotFoundException e) {
                Log.e("SlidingTabLayout", "createDefaultTabView: ", e);
            }
        }

        // Titles are upper-cased only in the dark theme.
        textView.setAllCaps(!lightTheme);

        float density = getResources().getDisplayMetrics().density;

        // 16, 13 and 12 dp in pixels, e.g. 48, 39 and 36 px at density 3.0.
        int padding = (int) (16 * density);
        int paddingTop = (int) (13 * density);
        int paddingBottom = (int) (12 * density);
        textView.setPadding(padding, paddingTop, padding, paddingBottom);

        return textView;
    }

    private void populateTabs() {
        final PagerAdapter adapter = viewPager.getAdapter();
        final OnClickListener tabClickListener = new TabClickListener();

        boolean darkTheme = !AppUtils.isLightTheme(getContext());

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView tabTitleView = null;

            if (tabLayoutResId != 0) {
                // If there is a custom tab view layout id set, try and inflate it
                tabView = LayoutInflater.from(getContext()).inflate(tabLayoutResId, tabStrip, false);
                // Inflated without attaching because each tab is added to the strip below; the
                // title is looked up inside it by tabTitleResId.
                tabTitleView = (TextView) tabView.findViewById(tabTitleResId);
            }

            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }

            // With no title view found, the tab itself is used when it is a TextView, as a default
            // tab always is.
            if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                tabTitleView = (TextView) tabView;
            }

            tabTitleView.setText(adapter.getPageTitle(i));

            tabView.setOnClickListener(tabClickListener);
            if (darkTheme) {
                tabView.setBackgroundResource(R.drawable.tab_selector);
            }

            // Only the pager's current page is marked selected when the tabs are built.
            tabView.setSelected(i == viewPager.getCurrentItem());
            tabStrip.addView(tabView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            // Brings the current tab into view once attached, at rest with no extra offset.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        // An empty strip or an index outside it is ignored, e.g. scroll events that arrive before
        // the tabs are built.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // Example at density 2.0: a tab at left 300 px scrolled 80 px gives 300 + 80 - 48 =
            // 332; the first tab at rest scrolls to its own left edge with no gap.
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the
                // offset
                targetScrollX -= tabScrollOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    public void setOnSelectedClickListener(OnClickListener listener) {
        selectedTabClickListener = listener;
    }

    /**
     * Allows complete control over the colors drawn in the tab layout. Set with
     * {@link #setCustomTabColorizer(TabColorizer)}.
     */
    public interface TabColorizer {

        /**
         * @return return the color of the indicator used when {@code position} is selected.
         */
        int getIndicatorColor(int position);

        /**
         * @return return the color of the divider drawn to the right of {@code position}.
         */
        int getDividerColor(int position);

    }

    private final class TabClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Finds the tapped tab's index by identity among the strip's children.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    if (viewPager.getCurrentItem() != i) {
                        viewPager.setCurrentItem(i);
                    } else if (selectedTabClickListener != null) {
                        selectedTabClickListener.onClick(v);
                    }
                    return;
                }
            }
        }
    }

    private final class PageChangeHandler implements ViewPager.OnPageChangeListener {

        /**
         * Starts at 0, which is SCROLL_STATE_IDLE.
         */
        private int lastScrollState;

        public PageChangeHandler() {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }

            tabStrip.setScrollPosition(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // Turns the scrolled fraction into pixels of this tab's width, e.g. 0.5 of a 200 px
            // tab gives 100.
            int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            lastScrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While dragging or settling, onPageScrolled already moves the strip, so a selection
            // is applied here only when the last state was idle.
            if (lastScrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setScrollPosition(position, 0f);
                scrollToTab(position, 0);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

    }
}
