/*
 * Builds one TextView tab per adapter page inside a horizontal LinearLayout strip. It listens to
 * the pager to mark and scroll to the selected tab, and passes every pager event on to one
 * optional outside listener.
 */
package com.obtazo.nmh.streamingapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtazo.nmh.streamingapp.R;

/**
 * A row of tabs, one per page of a ViewPager, titled by its adapter; the current one is marked.
 * Tapping a tab shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final LinearLayout mStrip;
    private ViewPager mViewPager;
    /**
     * Holds one outside listener at a time; the pager's events reach it through mPageListener.
     */
    private ViewPager.OnPageChangeListener mListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mStrip = new LinearLayout(context);
        addView(mStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // The previous pager loses the listener, so its page changes no longer mark these tabs.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
        }
        mViewPager = viewPager;
        mStrip.removeAllViews();
        // The adapter must be set on the pager before this call. Tabs are built once from its
        // count and titles, so later adapter changes need another setViewPager.
        PagerAdapter adapter = viewPager.getAdapter();
        // This is 16 dp in pixels: at a density of 2.0 it gives 32 px of side padding.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            // A final copy of the index for the click listener.
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(page);
                }
            });
            mStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        viewPager.addOnPageChangeListener(mPageListener);
        markSelected(viewPager.getCurrentItem());
    }

    private void markSelected(int position) {
        for (int i = 0; i < mStrip.getChildCount(); i++) {
            TextView tab = (TextView) mStrip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setTextColor(ContextCompat.getColor(getContext(), i == position ? R.color.tab_selected : R.color.tab_normal));
            tab.setBackgroundResource(i == position ? R.drawable.tab_indicator : 0);
        }
        // A position with no tab, as with an empty adapter, gets no scroll.
        View tab = mStrip.getChildAt(position);
        if (tab != null) {
            smoothScrollTo(tab.getLeft(), 0);
        }
    }

    /**
     * This is an instance field initializer, so it exists before the constructor body and
     * setViewPager run. Tabs are marked before the outside listener hears of the new page.
     */
    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
            if (mListener != null) {
                mListener.onPageScrolled(position, offset, offsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            markSelected(position);
            if (mListener != null) {
                mListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mListener != null) {
                mListener.onPageScrollStateChanged(state);
            }
        }
    };
}
