/*
 * Records which grid positions are checked; a sorted set keeps each position once, in ascending
 * order.
 */
package com.obtazo.nmh.streamingapp.common;

import java.util.TreeSet;

/**
 * The checked positions of a grid in select mode.
 */
public class CheckedItemManager {
    private final TreeSet<Integer> mChecked = new TreeSet<Integer>();

    public void setItemCheckState(int position, boolean checked) {
        if (checked) {
            // Adding a position that is already checked, or removing one that isn't, changes
            // nothing.
            mChecked.add(position);
        } else {
            mChecked.remove(position);
        }
    }

    public boolean isItemChecked(int position) {
        return mChecked.contains(position);
    }

    public boolean isExistCheckedItem() {
        return !mChecked.isEmpty();
    }

    public int getCheckedItemCount() {
        return mChecked.size();
    }

    public void clearCheckedState() {
        mChecked.clear();
    }

    /** The checked positions, ascending. */
    public int[] getSortedPositionsAsArray() {
        // Example: checking 5, 2, then 9 yields [2, 5, 9]; with nothing checked the array is
        // empty.
        int[] positions = new int[mChecked.size()];
        int i = 0;
        for (int position : mChecked) {
            positions[i++] = position;
        }
        return positions;
    }
}
