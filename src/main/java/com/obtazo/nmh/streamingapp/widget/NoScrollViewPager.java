/*
 * Both touch hooks answer false while mNoScroll is set, so the pager neither takes touches from
 * its pages nor drags, and super is not even called then.
 */
package com.obtazo.nmh.streamingapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off (pages still change through setCurrentItem).
 */
public class NoScrollViewPager extends ViewPager {
    private boolean mNoScroll;

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This takes effect from the next touch event; the flag starts false, so swiping is on by
     * default.
     */
    public void setNoScroll(boolean noScroll) {
        mNoScroll = noScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !mNoScroll && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !mNoScroll && super.onTouchEvent(event);
    }
}
