/*
 * Lays out tab title views in a row and draws, beneath them, a selection indicator, a bottom
 * border and vertical dividers. The owner calls setScrollPosition with a tab index and a fraction
 * as scrolling goes on. onDraw then slides the indicator and blends its color between that tab and
 * the next. Colors come from a custom TabColorizer when one is set, and otherwise from the
 * built-in TabColorArray, which starts from theme attributes. Setting indicator or divider colors
 * directly clears the custom colorizer.
 */
package com.zalnodor.balance.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.zalnodor.balance.R;

final class SlidingTabStrip extends LinearLayout {

    /**
     * 0x26 is 38 of 255, roughly 15% opacity for the bottom border.
     */
    private static final byte DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 0x26;
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 4;
    private static final float DEFAULT_DIVIDER_THICKNESS_DIPS = 1.0f;

    /**
     * Alpha zero makes the default dividers fully transparent.
     */
    private static final byte DEFAULT_DIVIDER_COLOR_ALPHA = 0x00;
    /**
     * Divider length as a fraction of the strip height, clamped to 0..1 when drawing.
     */
    private static final float DEFAULT_DIVIDER_HEIGHT = 0.5f;

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    private final Paint dividerPaint;
    private final float dividerHeight;

    /**
     * Index of the tab the indicator starts from, together with the fraction (0..1) of the way
     * toward the next tab.
     */
    private int selectedPosition;
    private float selectionOffset;

    private SlidingTabLayout.TabColorizer customTabColorizer;
    private final TabColorArray defaultTabColorizer;
    private final int bottomBorderColor;

    SlidingTabStrip(Context context) {
        this(context, null);
    }
    private SlidingTabStrip(Context context, AttributeSet attrs) {

        super(context, null);

        // LinearLayout skips onDraw by default, and the indicator would never appear without this.
        setWillNotDraw(false);
        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        // The same TypedValue is reused for both lookups, and its data field is read right after
        // each one.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground,
                outValue, true);
        final int themeForegroundColor = outValue.data;

        context.getTheme().resolveAttribute( R.attr.tabSelectorColor,
                outValue, true);
        final int tabSelectorColor = outValue.data;

        final int foregroundColor = themeForegroundColor;
        bottomBorderColor = withAlpha(themeForegroundColor,
                DEFAULT_BOTTOM_BORDER_COLOR_ALPHA);

        defaultTabColorizer = new TabColorArray ();
        defaultTabColorizer.setIndicatorColors(tabSelectorColor);
        defaultTabColorizer.setDividerColors(withAlpha(foregroundColor,
                DEFAULT_DIVIDER_COLOR_ALPHA));

        bottomBorderThickness = (int) (0.0f * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);

        // 4 dp, so 8 px at density 2.
        selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        selectedIndicatorPaint = new Paint();

        dividerHeight = DEFAULT_DIVIDER_HEIGHT;
        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth((int) (DEFAULT_DIVIDER_THICKNESS_DIPS * density));

    }

    final void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    /**
     * The colors are cycled by tab position, and a custom colorizer no longer takes precedence.
     */
    final void setSelectedIndicatorColors(int... colors) {

        customTabColorizer = null;
        defaultTabColorizer.setIndicatorColors(colors);
        invalidate();
    }

    final void setDividerColors(int... colors) {

        customTabColorizer = null;
        defaultTabColorizer.setDividerColors(colors);
        invalidate();
    }

    final void setScrollPosition(int position, float positionOffset) {

        selectedPosition = position;
        selectionOffset = positionOffset;

        // Mark only the tab at the new position as selected
        for ( int i = 0; i < getChildCount(); i++ ) {
            View v = getChildAt ( i );
            if ( v != null ) {
                v.setSelected(i == selectedPosition);
            }
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        final int height = getHeight();
        final int tabCount = getChildCount();

        // With a 48 px strip and 0.5, dividers are 24 px long and start 12 px from the top.
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeight), 1f) * height);

        // Thick colored underline below the current selection

        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null? customTabColorizer:defaultTabColorizer;

        // selectedPosition must name an existing child whenever there are tabs, because getChildAt
        // returns null past the end.
        if (tabCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Blending happens only while moving toward a next tab that exists.
            if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // Each channel is weighted by the offset. At 0.25, a red channel going from
                    // 200 to 0 gives 0 * 0.25 + 200 * 0.75 = 150.
                    float f = 1 - selectionOffset;
                    color = Color.rgb ((int)(Color.red ( nextColor )*selectionOffset + Color.red( color )*f),
                            (int)(Color.green( nextColor )*selectionOffset + Color.green( color )*f),
                            (int)(Color.blue( nextColor )*selectionOffset + Color.blue( color )*f) );
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // The edges move linearly. At offset 0.5, a left edge of 0 moving to 100 draws at
                // 50.
                left = (int) (selectionOffset * nextTitle.getLeft() +
                        (1.0f - selectionOffset) * left);

                right = (int) (selectionOffset * nextTitle.getRight() +
                        (1.0f - selectionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);
            // The indicator fills the bottom selectedIndicatorThickness pixels between the two
            // edges.
            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, selectedIndicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

        // Vertical separators between the titles
        int separatorTop = (height - dividerHeightPx) / 2;
        // One divider sits at the right edge of every tab but the last, so three tabs give two
        // dividers.
        for (int i = 0; i < tabCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                    separatorTop + dividerHeightPx, dividerPaint);
        }
    }

    /**
     * Keeps the red, green and blue of the color and replaces only its alpha.
     */
    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color),
                Color.blue(color));
    }


    /**
     * Cycles through the stored arrays with a modulo, so with three colors position 4 uses index
     * 1. Each array must hold at least one color, or the modulo divides by zero.
     */
    private static final class TabColorArray implements SlidingTabLayout.TabColorizer {
        private int[] indicatorColors;
        private int[] dividerColors;

        @Override
        public final int getIndicatorColor(int position) {
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

        final void setIndicatorColors(int... colors) {
            indicatorColors = colors;
        }

        final void setDividerColors(int... colors) {
            dividerColors = colors;
        }

    }
}
