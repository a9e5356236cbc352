package com.obtazo.nmh.streamingapp.widget.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Implement this interface for use with StickyHeadersGrid. If you don't need
 * headers in your grid, <b>do not use this library</b>, as you don't need this.
 */
public interface StickyGridHeadersBaseAdapter extends ListAdapter {

    /**
     * Number of header groups in the grid.
     */
    int getNumHeaders();

    /**
     * Number of items under the given header index.
     */
    int getCountForHeader(int header);

    View getHeaderView(int position, View convertView, ViewGroup parent);

}
