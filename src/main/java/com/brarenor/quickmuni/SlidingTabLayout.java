/*
 * Builds a row of clickable tab TextViews from a ViewPager's adapter and keeps a drawn indicator
 * and the horizontal scroll in step with the pager. setViewPager fills the inner TabStrip and
 * registers InternalViewPagerListener. Each pager callback first updates the strip with
 * moveIndicator and scrolls the row with scrollToTab, then passes the same call to the listener
 * set with setOnPageChangeListener. The last scroll state seen is shared between the callbacks, so
 * a page selection only moves the indicator directly when the pager is idle. Colors are read at
 * draw time, so they can be set before or after setViewPager.
 */
package com.brarenor.quickmuni;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one title per page (from the adapter's getPageTitle), a line under
 * the selected tab that follows the pager's scrolling, and dividers between the tabs. Tab text is
 * white, so the strip needs a dark background.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * The only child of this scroll view; it holds the tab views and does all drawing.
     */
    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    /**
     * May be null; when set, it receives each pager callback after this class has handled it.
     */
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    /**
     * Starts idle, so a page selection before any scrolling moves the indicator at once.
     */
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Tabs share the full width when they fit.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * The array must not be empty, since onDraw takes the tab index modulo its length: with two
     * colors, tabs 0 and 2 use the first color and tab 1 the second.
     */
    void setSelectedIndicatorColors(int... colors) {
        mTabStrip.mIndicatorColors = colors;
        mTabStrip.invalidate();
    }

    /**
     * Indexed by divider: the divider right of tab i uses color i modulo the array length, so an
     * empty array cannot be drawn.
     */
    void setDividerColors(int... colors) {
        mTabStrip.mDividerColors = colors;
        mTabStrip.invalidate();
    }

    /**
     * The listener gets every page change of the ViewPager given to setViewPager.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Call after the ViewPager has its adapter: one tab is made per page.
     */
    void setViewPager(ViewPager viewPager) {
        // Drops tabs from an earlier call so the tab count matches the new adapter.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new InternalViewPagerListener());

        PagerAdapter adapter = viewPager.getAdapter();
        int pad = dp(16);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setTextColor(Color.WHITE);
            tab.setAllCaps(true);
            tab.setPadding(pad, pad, pad, pad);
            tab.setText(adapter.getPageTitle(i));

            // Copied for the click listener; tapping makes the pager go to that page, and the
            // pager callbacks then move the indicator.
            final int position = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 gives every tab an equal share, so four tabs in 400 px get
            // 100 px each.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }

    /**
     * Converts dp to pixels and truncates; at density 2, dp(24) gives 48.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * Puts the point partway through the tab 24 dp from the left edge: a tab with left 300 and
     * width 200 at offset 0.5 scrolls to 300 + 100 - 48 = 352 at density 2. A position with no
     * child leaves the scroll as it is.
     */
    private void scrollToTab(int position, float offset) {
        View tab = mTabStrip.getChildAt(position);
        if (tab != null) {
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()) - dp(24), 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mTabStrip.moveIndicator(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager is still scrolling, onPageScrolled moves the indicator.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                // Offset 0 places the line exactly under the selected tab.
                mTabStrip.moveIndicator(position, 0f);
                scrollToTab(position, 0f);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored before forwarding, so onPageSelected can tell whether the pager is idle.
            mScrollState = state;
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * Holds the tabs and draws the dividers and the selected indicator. A color array is used in
     * turn, one color per tab.
     */
    private class TabStrip extends LinearLayout {
        int[] mIndicatorColors = { Color.WHITE };
        /**
         * Transparent by default, so dividers stay invisible until setDividerColors is called.
         */
        int[] mDividerColors = { Color.TRANSPARENT };
        /**
         * The page the indicator starts from, and how far (0 to 1) it has moved toward the next
         * page.
         */
        private int mSelectedPosition = 0;
        private float mSelectionOffset = 0f;
        private final Paint mPaint = new Paint();

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw unless this is turned off.
            setWillNotDraw(false);
        }

        void moveIndicator(int position, float offset) {
            mSelectedPosition = position;
            mSelectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = getChildCount();
            if (count == 0) return;
            int height = getHeight();

            // Clamped so that a position past the last tab draws under the last tab.
            View selected = getChildAt(Math.min(mSelectedPosition, count - 1));
            int left = selected.getLeft();
            int right = selected.getRight();
            int color = mIndicatorColors[mSelectedPosition % mIndicatorColors.length];
            // Between two pages the line slides toward the next tab.
            if (mSelectionOffset > 0f && mSelectedPosition < count - 1) {
                View next = getChildAt(mSelectedPosition + 1);
                // Linear blend of the two tabs' edges: offset 0.25, current left 0 and next left
                // 200 give 0.25 × 200 + 0.75 × 0 = 50.
                left = (int) (mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right);
            }
            mPaint.setColor(color);
            canvas.drawRect(left, height - dp(3), right, height, mPaint);

            // Dividers are inset by a quarter of the height at top and bottom, so they cover the
            // middle half.
            int gap = height / 4;
            // One 1 dp divider at the right edge of every tab except the last.
            for (int i = 0; i < count - 1; i++) {
                View tab = getChildAt(i);
                mPaint.setColor(mDividerColors[i % mDividerColors.length]);
                canvas.drawRect(tab.getRight(), gap, tab.getRight() + dp(1), height - gap, mPaint);
            }
        }
    }
}
