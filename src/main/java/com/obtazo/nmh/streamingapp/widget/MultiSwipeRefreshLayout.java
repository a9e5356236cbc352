/*
 * Adds nothing to SwipeRefreshLayout except the constructor with attributes that inflating it from
 * a layout file needs.
 */
package com.obtazo.nmh.streamingapp.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The pull-to-refresh layout around a library grid or list; the screens turn it on only while
 * their content is scrolled to the top.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
