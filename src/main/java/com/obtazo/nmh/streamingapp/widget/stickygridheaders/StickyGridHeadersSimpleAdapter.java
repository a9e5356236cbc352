package com.obtazo.nmh.streamingapp.widget.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Implement this interface if you are unsure whether your grid might have group
 * headers or not. This provides a simpler, but more inefficient way of finding
 * the headers if your grid doesn't have any. A better solution is not to use
 * this library at all, and to use normal {@link android.widget.GridView}.
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {

    /**
     * Header id for the item at position; items are grouped under headers by this id.
     */
    long getHeaderId(int position);

    View getHeaderView(int position, View convertView, ViewGroup parent);

}
