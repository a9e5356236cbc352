/*
 * Wraps a StickyGridHeadersSimpleAdapter in the private Rows adapter, which lays its items out as
 * a flat list of grid cells, each an int pair of a cell kind and an adapter position. Rows is
 * rebuilt when the column count or the adapter's data changes. The click listeners map cells back
 * to adapter positions, and dispatchDraw paints the current group's header over the top of the
 * grid. HeaderCell and FillerCell share mHeaderHeight, so all cells of a header row are as tall as
 * its header.
 */
package com.obtazo.nmh.streamingapp.widget.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView that shows the groups of a StickyGridHeadersSimpleAdapter (consecutive items with
 * the same header id): each group starts on a new row with its header as a full row above its
 * items, and the current group's header stays at the top while its items scroll under it.
 * Clicks and long clicks report the adapter's own positions; header rows can't be clicked.
 */
public class StickyGridHeadersGridView extends GridView {
    private static final int ITEM = 0, HEADER = 1, HEADER_FILLER = 2, ITEM_FILLER = 3;
    private StickyGridHeadersSimpleAdapter mAdapter;
    private Rows mRows;
    private int mNumColumns = 1;
    /**
     * Set by HeaderCell.onMeasure and read by FillerCell, so a header row's fillers take the
     * height of the last header measured.
     */
    private int mHeaderHeight;
    private View mSticky;

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        // Only a positive, new count rebuilds the cells. A value such as AUTO_FIT leaves them laid
        // out for the last positive count, which starts at 1.
        if (numColumns > 0 && numColumns != mNumColumns) {
            mNumColumns = numColumns;
            if (mRows != null) {
                mRows.rebuild();
            }
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The observer leaves the old adapter first, so that adapter's later changes no longer
        // rebuild these cells.
        if (mRows != null) {
            mAdapter.unregisterDataSetObserver(mRows.mObserver);
        }
        if (adapter instanceof StickyGridHeadersSimpleAdapter) {
            mAdapter = (StickyGridHeadersSimpleAdapter) adapter;
            mRows = new Rows();
            mAdapter.registerDataSetObserver(mRows.mObserver);
            super.setAdapter(mRows);
        } else {
            mAdapter = null;
            mRows = null;
            // Any other adapter is used as is, and positions then pass through unchanged.
            super.setAdapter(adapter);
        }
    }

    /** The adapter's position of a cell of the grid, or -1 for a header row or a filler. */
    private int toAdapterPosition(int position) {
        if (mRows == null) {
            return position;
        }
        int[] cell = mRows.mCells.get(position);
        return cell[0] == ITEM ? cell[1] : -1;
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int at = toAdapterPosition(position);
                if (at >= 0) {
                    // The id passed on is the grid's, which Rows gives as the cell position.
                    listener.onItemClick(parent, view, at, id);
                }
            }
        });
    }

    @Override
    public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
        super.setOnItemLongClickListener(listener == null ? null : new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int at = toAdapterPosition(position);
                // Header and filler cells return false, so their long clicks are not consumed.
                return at >= 0 && listener.onItemLongClick(parent, view, at, id);
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mRows == null || getChildCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        int[] cell = mRows.mCells.get(first);
        // When the first visible row is a header whose top is not above the padding, the real
        // header is fully shown and nothing floats over it.
        if (cell[0] == HEADER && getChildAt(0).getTop() >= getPaddingTop()) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Every cell of a group carries a position inside that group, so the header for cell[1] of
        // the first visible cell is the header of the group at the top.
        mSticky = mAdapter.getHeaderView(cell[1], mSticky, this);
        mSticky.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mSticky.layout(0, 0, width, mSticky.getMeasuredHeight());
        int offset = 0;
        // The next group's header row pushes the floating one up. With a header 40 px tall, no
        // padding and the next header at 25 px, the offset is -15, so the two meet; a next header
        // at 40 px or lower leaves the offset at 0.
        for (int i = 1; i < getChildCount(); i++) {
            int[] next = mRows.mCells.get(first + i);
            if (next[0] == HEADER) {
                offset = Math.min(0, getChildAt(i).getTop() - getPaddingTop() - mSticky.getMeasuredHeight());
                break;
            }
        }
        // Drawn after the children, so it covers them, inside the grid's padded area.
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        mSticky.draw(canvas);
        canvas.restore();
    }

    /** The header cell: as wide as the grid, over the row's empty filler cells. */
    private class HeaderCell extends FrameLayout {
        HeaderCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The header is measured at whatever height it wants, and that height becomes
            // mHeaderHeight for the fillers in the same row.
            int width = StickyGridHeadersGridView.this.getWidth() - getPaddingLeft() - getPaddingRight();
            View header = getChildAt(0);
            header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mHeaderHeight = header.getMeasuredHeight();
            setMeasuredDimension(width, mHeaderHeight);
        }
    }

    /** An empty cell beside a header, as tall as it. */
    private class FillerCell extends View {
        FillerCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeaderHeight);
        }
    }

    /**
     * The grid's cells: per group a header and fillers to the row's end, then the items, then
     * fillers (invisible copies of the last item, for the row's height) to the row's end.
     */
    private class Rows extends BaseAdapter {
        final List<int[]> mCells = new ArrayList<int[]>();
        final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                rebuild();
            }

            @Override
            public void onInvalidated() {
                rebuild();
            }
        };

        Rows() {
            build();
        }

        /**
         * With 3 columns and header ids A, A, A, A, B: group A gives a header, two fillers, items
         * 0 to 3 and two invisible fillers for item 3. Group B gives a header, two fillers, item 4
         * and two fillers for item 4. That is 15 cells in 5 full rows, and grid position 3 maps to
         * item 0.
         */
        void build() {
            mCells.clear();
            int count = mAdapter.getCount();
            for (int i = 0; i < count; ) {
                long id = mAdapter.getHeaderId(i);
                for (int c = 0; c < mNumColumns; c++) {
                    mCells.add(new int[]{c == 0 ? HEADER : HEADER_FILLER, i});
                }
                int n = 0;
                for (; i < count && mAdapter.getHeaderId(i) == id; i++, n++) {
                    mCells.add(new int[]{ITEM, i});
                }
                // Fillers copy the group's last item, i - 1, so the last row keeps that item's
                // height. Every group ends on a full row, so the next header starts a new one.
                for (; n % mNumColumns != 0; n++) {
                    mCells.add(new int[]{ITEM_FILLER, i - 1});
                }
            }
        }

        void rebuild() {
            build();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mCells.size();
        }

        @Override
        public Object getItem(int position) {
            int[] cell = mCells.get(position);
            return cell[0] == ITEM ? mAdapter.getItem(cell[1]) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only real items can be selected or clicked; headers and fillers are disabled.
            return mCells.get(position)[0] == ITEM;
        }

        @Override
        public int getViewTypeCount() {
            // Two more types, for headers and header fillers, are numbered after the adapter's own
            // so they never clash. With one adapter type 0, headers are 1 and fillers 2; item
            // fillers share the type of the item they copy.
            return mAdapter.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            int[] cell = mCells.get(position);
            return cell[0] == HEADER ? mAdapter.getViewTypeCount()
                    : cell[0] == HEADER_FILLER ? mAdapter.getViewTypeCount() + 1 : mAdapter.getItemViewType(cell[1]);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int[] cell = mCells.get(position);
            if (cell[0] == HEADER) {
                HeaderCell header = convertView instanceof HeaderCell ? (HeaderCell) convertView : new HeaderCell(getContext());
                View old = header.getChildAt(0);
                View view = mAdapter.getHeaderView(cell[1], old, header);
                // The adapter may reuse the old header view, so the cell's child is swapped only
                // when it hands back a different one.
                if (view != old) {
                    header.removeAllViews();
                    header.addView(view);
                }
                return header;
            }
            if (cell[0] == HEADER_FILLER) {
                return convertView instanceof FillerCell ? convertView : new FillerCell(getContext());
            }
            View view = mAdapter.getView(cell[1], convertView, parent);
            // A recycled view that was a filler must be made visible again, and a reused item view
            // must be hidden when it serves as a filler.
            view.setVisibility(cell[0] == ITEM ? View.VISIBLE : View.INVISIBLE);
            return view;
        }
    }
}
