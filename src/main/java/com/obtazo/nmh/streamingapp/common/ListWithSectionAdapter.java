/*
 * Presents several adapters as one list by mapping each list position to a section and a position
 * inside it. It walks the sections in insertion order on every call. locate does this mapping for
 * getItem, getItemViewType and getView, and indexExceptionSection gives the flat index among items
 * only. Nothing here calls notifyDataSetChanged, so callers must do it after changing sections.
 */
package com.obtazo.nmh.streamingapp.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtazo.nmh.streamingapp.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sections of adapters in one list. With headers on, each section starts with a row showing its
 * title; header rows can't be clicked and have no item. Adding a section under a title already
 * there replaces it.
 */
public class ListWithSectionAdapter extends BaseAdapter {
    private static final int TYPE_HEADER = 0, TYPE_ITEM = 1;
    private final Map<String, Adapter> mSections = new LinkedHashMap<String, Adapter>();
    private final LayoutInflater mInflater;
    private final boolean mShowHeaders;
    private final int mHeaderLayout;

    /** headerLayout: the header row's layout (a TextView "title"), 0 for group_header. */
    public ListWithSectionAdapter(Context context, boolean showHeaders, int headerLayout) {
        mInflater = LayoutInflater.from(context);
        mShowHeaders = showHeaders;
        // Resolved once here, so every header row in this list uses the same layout.
        mHeaderLayout = headerLayout != 0 ? headerLayout : R.layout.group_header;
    }

    public void addSection(String title, Adapter adapter) {
        // A title already present keeps its place in the order, because re-putting a key doesn't
        // move it in a LinkedHashMap.
        mSections.put(title, adapter);
    }

    public void clearSection() {
        mSections.clear();
    }

    public List<Adapter> allAdapters() {
        return new ArrayList<Adapter>(mSections.values());
    }

    public int getCountExceptSection() {
        int count = 0;
        for (Adapter adapter : mSections.values()) {
            count += adapter.getCount();
        }
        return count;
    }

    /** The row's index among the items, header rows not counted. */
    public int indexExceptionSection(int position) {
        int index = 0;
        for (Adapter adapter : mSections.values()) {
            // Example: with two sections of 3 and 2 items and headers on, position 5 skips the 4
            // rows of the first section, then gives 3 + 1 - 1 = 3. A header row gives the index of
            // the item before it, or -1 for the first header.
            int size = adapter.getCount() + (mShowHeaders ? 1 : 0);
            if (position < size) {
                return index + position - (mShowHeaders ? 1 : 0);
            }
            position -= size;
            index += adapter.getCount();
        }
        return -1;
    }

    @Override
    public int getCount() {
        // Same example: 5 items plus 2 headers gives 7 rows.
        return getCountExceptSection() + (mShowHeaders ? mSections.size() : 0);
    }

    /** Walks to the section holding position: {section title, adapter, position in it or -1}. */
    private Object[] locate(int position) {
        for (Map.Entry<String, Adapter> section : mSections.entrySet()) {
            if (mShowHeaders) {
                if (position == 0) {
                    return new Object[]{section.getKey(), section.getValue(), -1};
                }
                // The header takes the section's first row, so item positions start after it.
                position--;
            }
            int size = section.getValue().getCount();
            if (position < size) {
                return new Object[]{section.getKey(), section.getValue(), position};
            }
            position -= size;
        }
        return null;
    }

    @Override
    public Object getItem(int position) {
        Object[] at = locate(position);
        // Header rows and positions past the end give null.
        return at == null || (Integer) at[2] < 0 ? null : ((Adapter) at[1]).getItem((Integer) at[2]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Object[] at = locate(position);
        // Positions past the end count as items.
        return at != null && (Integer) at[2] < 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false when headers are shown makes the list ask isEnabled for each row, so
        // header rows can't be clicked.
        return !mShowHeaders;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object[] at = locate(position);
        if ((Integer) at[2] >= 0) {
            // Item rows of all sections share one view type, so a recycled convertView may come
            // from another section's adapter; their row views must be interchangeable.
            return ((Adapter) at[1]).getView((Integer) at[2], convertView, parent);
        }
        if (convertView == null) {
            // Only header views are recycled into header rows, because the two view types keep
            // them apart.
            convertView = mInflater.inflate(mHeaderLayout, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.title)).setText((String) at[0]);
        return convertView;
    }
}
