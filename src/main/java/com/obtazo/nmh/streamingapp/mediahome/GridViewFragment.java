/*
 * Shows the children of one MediaNode as a grid of thumbnails, either flat or grouped under sticky
 * headers, and lets the user open, preview or multi-select them. onCreate restores the node and
 * its root source type, and onCreateView builds the views and posts the first loadContent call.
 * loadContent loads the node, flattens its children into groupItems and sets a flag that lets the
 * global layout listener size the cells and attach GroupGridAdapter. A tap opens a container in
 * MediaViewActivity or previews a leaf through a playlist stored in SelectionNodeManager. A long
 * press starts a toolbar action mode in which ModeCallback and CheckedItemManager track checked
 * positions.
 */
package com.obtazo.nmh.streamingapp.mediahome;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.widget.Toolbar;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.Utility.SelectionNodeManager;
import com.obtazo.nmh.streamingapp.common.CheckedItemManager;
import com.obtazo.nmh.streamingapp.common.DrawerLayoutActivity;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.common.MediaNode.MediaItemsRootSourceType;
import com.obtazo.nmh.streamingapp.common.MediaNode.ShowType;
import com.obtazo.nmh.streamingapp.localgallary.LocalGallaryActivity;
import com.obtazo.nmh.streamingapp.localrender.MediaPreviewActivity;
import com.obtazo.nmh.streamingapp.widget.MultiSwipeRefreshLayout;
import com.obtazo.nmh.streamingapp.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.obtazo.nmh.upnplib.localImp.SDCardStatusManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class GridViewFragment extends Fragment {
    private static final String ID = GridViewFragment.class.getSimpleName();

    /**
     * Set from node.isHeaderGridview() in onCreate, before onCreateView reads it. It picks the
     * header layout, the two-level load in loadContent and the per-grandchild flattening in
     * getGroupItems.
     */
    protected boolean isGroup = false;

    /**
     * The node whose children fill the grid, restored in onCreate from saved state or arguments.
     * While it is null nothing loads and the layout listener never sizes the grid.
     */
    protected MediaNode node;

    private GridView gridView;
    private GroupGridAdapter adapter;
    private LayoutInflater inflater;
    private View loading;
    private TextView noContent;
    /**
     * One entry per grid cell, built by getGroupItems, and null until the first load completes. An
     * empty node yields a single placeholder entry whose node is null.
     */
    private List<GroupItem> groupItems;
    /**
     * Created only in showSelectMode, so select-mode code paths assume a long press or select-all
     * has already run.
     */
    private ModeCallback mCallback;
    private boolean isSelectMode = false;
    /** A pause cancelled the node's load; the next resume starts it again. */
    private boolean loadCancelled;
    /**
     * Gates the layout listener. loadContent sets it once a load has been started or skipped, and
     * the listener additionally waits for node.isLoaded.
     */
    private boolean isContainerCalculatedDone;
    /**
     * Stored in bundles as the enum ordinal under "RootSource". It chooses the thumbnail style,
     * the cell proportions and whether video durations are shown.
     */
    private MediaItemsRootSourceType mRootSourceType;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the fragment arguments. Both sources use the same
        // keys, and a missing "RootSource" defaults to ordinal 0, the first enum constant.
        // isContainer is read only from saved state.
        if (savedInstanceState != null) {
            node = MediaNode.loadFrom(savedInstanceState);
            int sourceType = savedInstanceState
                    .getInt("RootSource", 0);
            // The stored int must be a valid ordinal for the current enum order, because it
            // indexes values() directly.
            mRootSourceType = MediaItemsRootSourceType.values()[sourceType];
            isContainer = savedInstanceState.getBoolean(KEY_CONTAINER, false);
        } else if (getArguments() != null) {
            node = MediaNode.loadFrom(getArguments());
            int sourceType = getArguments()
                    .getInt("RootSource", 0);
            mRootSourceType = MediaItemsRootSourceType.values()[sourceType];
        }


        // Without a node, isGroup and showType keep their defaults of false and ShowType.Media.
        if (node != null) {
            isGroup = node.isHeaderGridview();
            showType = node.getShowType();
        }

        // Created once per fragment instance, not per view, so the column count, item height and
        // view id it holds carry over when the view is recreated.
        adapter = new GroupGridAdapter();
        mCheckedItemManager = new CheckedItemManager();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (node != null) {
            node.saveTo(outState);
        }
        // Written as an ordinal so onCreate can map it back through values().
        outState.putInt("RootSource", mRootSourceType.ordinal());
        outState.putBoolean(KEY_CONTAINER, isContainer);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the visible cells so check marks and thumbnails match the current data when the
        // fragment returns to the foreground.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Set in onPause from node.cancel(). Resuming forces a full reload instead of reusing a
        // half-loaded node.
        if (loadCancelled) {
            loadCancelled = false;
            loadContent(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (node != null) {
            // Stops any load still in progress when the fragment leaves the foreground; onResume
            // starts it again.
            loadCancelled = node.cancel();
        }
    }

    /**
     * Forces the layout listener to recompute columns and heights even when they are already
     * known. Rotation and pull-to-refresh set it, and only the listener's notify branch clears it.
     */
    boolean isConfigurationChanged = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only orientation changes raise the flag. Android delivers this callback only when the
        // host activity handles configuration changes itself, so the view is not recreated.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isConfigurationChanged = true;
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = null;

        // Both layouts must provide loading, nocontent and gridView. swipe_refresh_layout is
        // optional and null-checked.
        if (isGroup) {
            rootView = inflater.inflate(R.layout.fragment_groupgridview,
                    container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_gridview, container,
                    false);
        }
        this.inflater = inflater;
        loading = rootView.findViewById(R.id.loading);
        noContent = (TextView) rootView.findViewById(R.id.nocontent);
        noContent.setVisibility(View.GONE);

        // These two dimensions determine the column count in the layout listener.
        final int mPhotoSize = getResources().getDimensionPixelSize(
                R.dimen.photo_size);
        final int mPhotoSpacing = getResources().getDimensionPixelSize(
                R.dimen.photo_spacing);

        gridView = (GridView) rootView.findViewById(R.id.gridView);
        // The grid does not save or restore its own state, such as the scroll position, across
        // recreation.
        gridView.setSaveEnabled(false);
        // Runs on every layout pass and is never removed. The guards below keep the work to the
        // first sizing and to passes after a rotation or refresh.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        if (!isContainerCalculatedDone) {
                            return;
                        }
                        // Sizing happens when the adapter has no column count or height yet, or
                        // the flag is raised, and only after the node has loaded.
                        if ((adapter.getNumColumns() <= 0 || adapter.getmItemHeight() <= 0 || isConfigurationChanged) && node != null && node.isLoaded) {
                            int mNumColumns = 0;

                            int mItemHeight = 0;
                            // Both operands are ints, so the division already truncates. For
                            // example, width 1080 with photo_size 300 and spacing 10 gives 1080 /
                            // 310 = 3 columns and a base height of 1080 / 3 - 10 = 350.
                            mNumColumns = (int) Math.floor(gridView
                                    .getWidth()
                                    / (mPhotoSize + mPhotoSpacing));

                            // Enforces a minimum of three columns. A 600 px grid gives 600 / 310 =
                            // 1, so it is raised to 3 and the base height becomes 600 / 3 - 10 =
                            // 190.
                            if (mNumColumns <= 3)
                                mNumColumns = 3;

                            mItemHeight = gridView.getWidth()
                                    / mNumColumns - mPhotoSpacing;

                            adapter.setNumColumns(mNumColumns);

                            // Movie cells always use a poster shape of 3:2 height to width, as do
                            // TV cells when isContainer is true. A base of 350 becomes 525.
                            // isContainer holds the kind of the last item built by getGroupItems.
                            if (mRootSourceType == MediaItemsRootSourceType.mediaItemsRootSourceType_Movie || mRootSourceType == MediaItemsRootSourceType.mediaItemsRootSourceType_TV) {
                                if (isContainer || mRootSourceType == MediaItemsRootSourceType.mediaItemsRootSourceType_Movie) {
                                    adapter.setItemHeight(mItemHeight * 3 / 2);
                                    adapter.setViewId(R.layout.group_item);
                                } else {
                                    // TV items that are not containers skip the three-column
                                    // minimum, so a narrow grid can have fewer columns, but at
                                    // least one. Height is 56% of width, e.g. 262 * 56 / 100 = 146.
                                    mNumColumns = (int) Math.floor(gridView
                                            .getWidth()
                                            / (mPhotoSize + mPhotoSpacing));
                                    if (mNumColumns < 1)
                                        mNumColumns = 1;

                                    mItemHeight = gridView.getWidth()
                                            / mNumColumns - mPhotoSpacing;

                                    adapter.setNumColumns(mNumColumns);
                                    adapter.setItemHeight(mItemHeight * 56 / 100);
                                    adapter.setViewId(R.layout.group_item);
                                }
                            } else {
                                // Other sources scale the base height by a per-type ratio over
                                // 290. With a base of 350, integer arithmetic gives Timeline 436,
                                // Face 531, Place and Rated 465, and Album 444, while Marked and
                                // the default keep 350.
                                if (showType == MediaNode.ShowType.Timeline) {
                                    adapter.setItemHeight(mItemHeight * 362 / 290);
                                    adapter.setViewId(R.layout.timeline_item);
                                } else if (showType == MediaNode.ShowType.Face) {
                                    adapter.setItemHeight(mItemHeight * 440 / 290);
                                    adapter.setViewId(R.layout.face_item);
                                } else if (showType == MediaNode.ShowType.Place) {
                                    adapter.setItemHeight(mItemHeight * 386 / 290);
                                    adapter.setViewId(R.layout.place_item);
                                } else if (showType == MediaNode.ShowType.Rated) {
                                    adapter.setItemHeight(mItemHeight * 386 / 290);
                                    adapter.setViewId(R.layout.rated_item);
                                } else if (showType == MediaNode.ShowType.Marked) {
                                    adapter.setItemHeight(mItemHeight);
                                    adapter.setViewId(R.layout.marked_item);
                                } else if (showType == MediaNode.ShowType.Album) {
                                    adapter.setItemHeight(mItemHeight * 368 / 290);
                                    adapter.setViewId(R.layout.album_item);
                                } else {
                                    adapter.setItemHeight(mItemHeight);
                                    adapter.setViewId(R.layout.group_item);
                                }
                            }

                            // The grid and the adapter are given the same column count.
                            gridView.setNumColumns(mNumColumns);
                            // After a rotation or refresh the adapter is attached when an earlier
                            // calculation set it, so a notify is enough. Otherwise this is the
                            // only place the adapter is set, and the grid stays empty until the
                            // first successful calculation.
                            if (isConfigurationChanged && gridView.getAdapter() != null) {
                                isConfigurationChanged = false;
                                adapter.notifyDataSetChanged();
                            } else {
                                gridView.setAdapter(adapter);
                            }
                        }
                    }
                });

        // A long press enters select mode with that cell checked. Returning true consumes the
        // gesture, so no click follows it.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showSelectMode(position);
                return true;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In select mode a tap toggles that position. Unchecking the last checked cell
                // ends the action mode, and onDestroyActionMode then clears the state.
                if (isSelectMode) {
                    mCheckedItemManager.setItemCheckState(position, !mCheckedItemManager.isItemChecked(position));
                    adapter.notifyDataSetChanged();
                    mCallback.updateSeletedCount();
                    if (!mCheckedItemManager.isExistCheckedItem()) {
                        mCallback.finish();
                    }
                } else {
                    // Guards against taps before the first load. The placeholder cell passes this
                    // check but is dropped below because its node is null.
                    if (groupItems == null || position < 0 || position >= groupItems.size())
                        return;

                    GroupItem groupItem = groupItems.get(position);
                    if (groupItem == null)
                        return;

                    MediaNode n = groupItem.node;
                    if (n != null && getActivity() != null) {
                        // A container opens another MediaViewActivity for that node with the same
                        // root source. Any other node is previewed.
                        if (n.isContainer()) {
                            Intent intent = new Intent(getActivity(), MediaViewActivity.class);
                            n.saveTo(intent);
                            intent.putExtra("RootSource", mRootSourceType.ordinal());
                            startActivity(intent);
                            return;
                        }
                        startToPreviewItem(position, null);
                    }
                }
            }
        });
        // The two false flags tell the image loader not to pause while the grid scrolls or flings.
        // The wrapped listener still receives the scroll events.
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, false, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Swipe-to-refresh is enabled only when the first cell is at position 0 with its
                // top on screen. A downward drag anywhere else scrolls the grid instead.
                if (mSwipeRefreshLayout != null) {


                    boolean enable = false;
                    if (gridView.getChildCount() != 0 && node != null) {
                        // check if the first item of the list is visible
                        boolean firstItemVisible = firstVisibleItem == 0;
                        // check if the top of the first item is visible
                        boolean topOfFirstItemVisible = false;
                        if (firstItemVisible) {
                            View contentView = gridView.getChildAt(0);
                            topOfFirstItemVisible = contentView != null && contentView.getTop() >= 0;
                        }

                        // enabling or disabling the refresh layout
                        enable = topOfFirstItemVisible;
                    }
                    if (enable)
                        mSwipeRefreshLayout.setEnabled(true);
                    else
                        mSwipeRefreshLayout.setEnabled(false);
                }
            }
        });
        gridView.setOnScrollListener(listener);
        // A zero delay still defers the first load to a later message on the main thread, after
        // onCreateView has returned. The start time feeds the cost log written in the load
        // callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mLogStartTime = System.currentTimeMillis();
                loadContent(false);
            }
        }, 0);

        mSwipeRefreshLayout = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A refresh rechecks the SD card, shows the spinner and reloads the node. It
                    // raises the flag so the next layout pass re-sizes the cells, and the load
                    // callback stops the spinner.
                    SDCardStatusManager.getInst().checkSDCardStatus();
                    mSwipeRefreshLayout.setRefreshing(true);
                    loadContent(true);
                    isConfigurationChanged = true;
                }
            });
            // Drawer-based activities receive the refresh layout through enableSwipeRefreshLayout.
            if (getActivity() != null && (getActivity() instanceof DrawerLayoutActivity)) {
                ((DrawerLayoutActivity) getActivity()).enableSwipeRefreshLayout(mSwipeRefreshLayout);
            }
        }
        return rootView;
    }

    /**
     * Enters select mode only if not already in it, the node is not a slideshow, and the node is
     * selectable or the host is LocalGallaryActivity. node must be non-null. A negative position
     * starts the mode with nothing checked.
     */
    public void showSelectMode(int position) {

        if (!isSelectMode && !node.isSlideShow() && (node.isSelectable() || (getActivity() instanceof LocalGallaryActivity))) {
            isSelectMode = true;
            mCallback = new ModeCallback();
            if (toolbar == null && getActivity() != null)
                toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            if (toolbar != null)
                toolbar.startActionMode(mCallback);
            if (position >= 0)
                mCheckedItemManager.setItemCheckState(position, true);
            adapter.notifyDataSetChanged();
            mCallback.updateSeletedCount();
        }
    }

    /**
     * Looked up lazily from the host activity by R.id.toolbar and then cached. Without it the
     * action mode never starts, although isSelectMode is still set.
     */
    private Toolbar toolbar;

    /**
     * position indexes groupItems. positionList, when given, holds the checked grid positions to
     * play. Only video and image nodes with valid media open the preview, and other nodes do
     * nothing.
     */
    private void startToPreviewItem(int position, int[] positionList) {
        MediaNode node = groupItems.get(position).node;
        if (node == null || this.getActivity() == null || !node.hasValidMedia())
            return;

        Intent intent = null;
        if (node.isVideo()) {
            intent = new Intent(getActivity(), MediaPreviewActivity.class);
        } else if (node.isImage()) {
            intent = new Intent(getActivity(), MediaPreviewActivity.class);
        }

        if (intent != null) {
            // Saves the fragment's own node, not the tapped one, which the local variable shadows.
            // The tapped item is identified by ItemIndex instead.
            this.node.saveTo(intent);
            // Must run before indexOf, because it replaces the playlist that the index refers to.
            makePlaybackItems(positionList);
            intent.putExtra("ItemIndex", SelectionNodeManager.getInstance().indexOf(node));
            if (positionList != null && positionList.length > 0)
                intent.putExtra("PositionList", positionList);
            startActivity(intent);
        }
    }

    private static Logger Log4j = Logger.getLogger(GridViewFragment.class);

    /**
     * Reads the fragment's groupItems, inflater, select state and checked positions. The layout
     * listener sets its column count, height and cell layout, and callers must call
     * notifyDataSetChanged after changing them.
     */
    public class GroupGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
        private int mItemHeight = 0;
        private int mNumColumns = 0;
        /**
         * Only newly inflated cells pick up a change. Recycled cells keep the layout they were
         * inflated with.
         */
        private int mViewId = R.layout.group_item; // default view id

        public GroupGridAdapter() {
            super();
        }

        public void setNumColumns(int numColumns) {
            mNumColumns = numColumns;
        }

        public int getNumColumns() {
            return mNumColumns;
        }

        public void setItemHeight(int height) {
            if (height == mItemHeight) {
                return;
            }
            mItemHeight = height;
        }

        public int getmItemHeight() {
            return mItemHeight;
        }

        public void setViewId(int id) {
            mViewId = id;
        }

        /**
         * Consecutive cells with the same GroupId share one sticky header. Before the first load
         * every position reports 0.
         */
        @Override
        public long getHeaderId(int position) {
            if (groupItems == null)
                return 0;

            return groupItems.get(position).GroupId;
        }

        /**
         * Recycles header views through a tagged holder. The title is the parent's title in
         * grouped mode and the node's own title otherwise.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.group_header, parent, false);
                holder.mTextView = (TextView) convertView.findViewById(R.id.title);

                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            holder.mTextView.setText(groupItems.get(position).GroupName);

            return convertView;
        }

        public int getCount() {
            if (groupItems != null)
                return groupItems.size();
            else
                return 0;
        }

        public Object getItem(int position) {
            if (groupItems != null)
                return groupItems.get(position);
            else
                return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = null;

            // The lone placeholder is drawn as an empty untagged View. Because it has no tag, the
            // check below never reuses it as a cell.
            if (groupItems.size() == 1 && groupItems.get(0).node == null)
                return new View(parent.getContext());

            ViewHolder viewHolder = null;
            if (convertView != null && convertView.getTag() != null) {
                v = convertView;
                viewHolder = (ViewHolder) v.getTag();
            } else {
                viewHolder = new ViewHolder();
                v = inflater.inflate(mViewId, parent, false);
                viewHolder.mImageView = (ImageView) v.findViewById(R.id.cover);
                viewHolder.mVideoIcon = (ImageView) v
                        .findViewById(R.id.videoIcon);
                viewHolder.mTextTime = (TextView) v.findViewById(R.id.time);
                viewHolder.mTitle = (TextView) v.findViewById(R.id.title);
                viewHolder.mRate = (ImageView) v.findViewById(R.id.rate);
                viewHolder.mImgCheckBox = (ImageView) v.findViewById(R.id.imgCheckBox);
                viewHolder.mVideoName = (TextView) v
                        .findViewById(R.id.videoName);
                viewHolder.mMarked = (ImageView) v.findViewById(R.id.markedIcon);
                // Fresh cells start with no cover image until the thumbnail load fills it in.
                viewHolder.mImageView.setImageResource(0);
                v.setTag(viewHolder);
            }
            // Applies the height computed by the layout listener to each cell, at full column
            // width. The layout params are set only when the height differs.
            if (v.getLayoutParams().height != mItemHeight) {
                ViewGroup.LayoutParams param = v.getLayoutParams();
                param.width = ViewGroup.LayoutParams.FILL_PARENT;
                param.height = mItemHeight;
                v.setLayoutParams(param);
            }
            groupItems.get(position).node.setThumbnail(viewHolder.mImageView, mRootSourceType);

            String title = groupItems.get(position).node.mediaData.title;
            if (viewHolder.mTitle != null && title != null)
                viewHolder.mTitle.setText(title);
            // Picks the star icon from the first of the digits 1 to 5 found in the title, checked
            // in that order. "3 stars" shows three stars, but "15" matches "1" first and shows one
            // star.
            if (viewHolder.mRate != null) {

                if (title.contains("1")) {
                    viewHolder.mRate.setImageResource(R.drawable.tableview_1star);
                } else if (title.contains("2")) {
                    viewHolder.mRate.setImageResource(R.drawable.tableview_2star);
                } else if (title.contains("3")) {
                    viewHolder.mRate.setImageResource(R.drawable.tableview_3star);
                } else if (title.contains("4")) {
                    viewHolder.mRate.setImageResource(R.drawable.tableview_4star);
                } else if (title.contains("5")) {
                    viewHolder.mRate.setImageResource(R.drawable.tableview_5star);
                }
            }

            // Layouts that contain videoIcon must also contain time and videoName, because those
            // views are used here without null checks.
            if (viewHolder.mVideoIcon != null) {
                if (groupItems.get(position).node.isVideo()) {
                    // Movie and TV cells hide the duration badge. Elsewhere a leading zero-hour
                    // field is dropped, so "00:03:25" shows as "03:25", and a null duration shows
                    // as empty.
                    if (mRootSourceType != MediaItemsRootSourceType.mediaItemsRootSourceType_Movie && mRootSourceType != MediaItemsRootSourceType.mediaItemsRootSourceType_TV) {
                        viewHolder.mVideoIcon.setVisibility(View.VISIBLE);
                        String duration = groupItems.get(position).node.mediaData.duration;
                        if (duration == null)
                            duration = "";
                        else {
                            if (duration.startsWith("00:")) {
                                duration = duration.substring(3);
                            }
                        }
                        viewHolder.mTextTime.setText(duration);
                        viewHolder.mTextTime.setVisibility(View.VISIBLE);

                    } else {
                        viewHolder.mVideoIcon.setVisibility(View.GONE);
                        viewHolder.mTextTime.setVisibility(View.GONE);
                    }

                    viewHolder.mVideoName.setVisibility(View.VISIBLE);
                    viewHolder.mVideoName.setText(groupItems.get(position).node.mediaData.title);
                } else {
                    // Non-video cells show their title in videoName only for TV and Movie sources.
                    // Other sources hide all three video views.
                    if (mRootSourceType == MediaItemsRootSourceType.mediaItemsRootSourceType_TV) {
                        viewHolder.mVideoName.setVisibility(View.VISIBLE);
                        viewHolder.mVideoName.setText(groupItems.get(position).node.mediaData.title);
                        viewHolder.mVideoIcon.setVisibility(View.GONE);
                    } else if (mRootSourceType == MediaItemsRootSourceType.mediaItemsRootSourceType_Movie) {
                        viewHolder.mVideoName.setVisibility(View.VISIBLE);
                        viewHolder.mVideoName.setText(groupItems.get(position).node.mediaData.title);
                        viewHolder.mVideoIcon.setVisibility(View.GONE);
                    } else {
                        viewHolder.mVideoIcon.setVisibility(View.GONE);
                        viewHolder.mTextTime.setVisibility(View.GONE);
                        viewHolder.mVideoName.setVisibility(View.GONE);
                    }
                }
            }

            // The marked icon is hidden except in the Marked view, where the inflated layout's
            // visibility is left as it is.
            if (viewHolder.mMarked != null && showType != MediaNode.ShowType.Marked) {
                viewHolder.mMarked.setVisibility(View.GONE);
            }

            if (viewHolder.mImgCheckBox != null) {
                // Checked cells show the selected box and dim the cover to 30% opacity. Cells
                // outside select mode restore full opacity, because recycled views may still be
                // dimmed.
                if (isSelectMode) {
                    viewHolder.mImgCheckBox.setVisibility(View.VISIBLE);
                    if (mCheckedItemManager.isItemChecked(position)) {
                        viewHolder.mImgCheckBox.setBackgroundResource(R.drawable.tableview_selectmode_selected);
                        viewHolder.mImageView.setAlpha(0.3f);
                    } else {
                        viewHolder.mImgCheckBox.setBackgroundResource(R.drawable.tableview_selectmode_unselected);
                        viewHolder.mImageView.setAlpha(1.0f);
                    }
                } else {
                    viewHolder.mImgCheckBox.setVisibility(View.GONE);
                    viewHolder.mImageView.setAlpha(1.0f);
                }
            }

            return v;
        }

        public class HeaderViewHolder {
            public TextView mTextView;
            public ImageView imgCheck;
        }

        /**
         * Any field is null when the inflated layout lacks that id. Which ones are present depends
         * on mViewId.
         */
        public class ViewHolder {
            public ImageView mImageView;
            public ImageView mVideoIcon;
            public TextView mTextTime;
            public TextView mVideoName;
            public TextView mTitle;
            public ImageView mRate;
            public ImageView mImgCheckBox;
            public ImageView mMarked;
        }

        private String getFileName(String filePath) {
            int start = filePath.lastIndexOf("/");
            int end = filePath.lastIndexOf(".");

            if (start != -1 && end != -1) {
                return filePath.substring(start + 1, end);
            } else {
                return null;
            }
        }
    }

    private long mLogStartTime;

    /**
     * One grid cell. GroupId is the parent's index in node.children and selects the header, and a
     * null node marks the empty placeholder.
     */
    protected static class GroupItem {
        public int GroupId;
        public String GroupName;
        public MediaNode node;
    }

    /**
     * Fills the SelectionNodeManager playlist that the preview reads. With no selection it holds
     * every non-container child, in order; outside folder and third-party nodes it also includes
     * the non-container children of each container child. A null node or child list yields an
     * empty playlist.
     */
    protected void makePlaybackItems(int[] positionList) {

        ArrayList<MediaNode> list = new ArrayList<MediaNode>();

        if (node == null || node.children == null) {
            SelectionNodeManager.getInstance().setPlayList(list);
            return;
        }

        int position = -1;
        if (positionList == null || positionList.length <= 0) {
            if (node.isBrowser4Folder() || node.isThirdPartyMediaServer()) {
                for (MediaNode n : node.children) {
                    if (!n.isContainer()) {
                        list.add(n);
                    }
                }
            } else {
                for (MediaNode n : node.children) {
                    if (n.isContainer()) {
                        if (n.children != null) {
                            for (MediaNode child : n.children) {
                                if (!child.isContainer()) {
                                    list.add(child);
                                }
                            }
                        }
                    } else if (!n.isContainer()) {
                        list.add(n);
                    }
                }
            }
        } else {
            // Sorts a copy of the selection so the walk below can match positions in ascending
            // order. The caller's array keeps its original order for the final reordering.
            final int selectedSize = positionList.length;
            int[] positions = positionList.clone();
            Arrays.sort(positions);
            int index = 0;
            ArrayList<Node4Sort> mediaList = new ArrayList<Node4Sort>();

            if (node.isBrowser4Folder() || node.isThirdPartyMediaServer()) {
                // Folder and third-party nodes treat each selected position as a direct index into
                // node.children, kept in the given order.
                for (index = 0; index < positionList.length; index++)
                    list.add(node.children.get(positionList[index]));
            } else {
                index = 0;
                // Counts leaves in the same flattened order as the unselected path and records
                // each one whose running count equals the next sorted position. For example,
                // sorted [1, 4] records leaf 1, then leaf 4, then stops.
                for (MediaNode n : node.children) {
                    if (n.isContainer()) {
                        if (n.children != null) {
                            for (MediaNode child : n.children) {
                                if (!child.isContainer()) {
                                    position++;
                                    if (positions[index] == position) {
                                        index++;
                                        Node4Sort node4Sort = new Node4Sort();
                                        node4Sort.index = position;
                                        node4Sort.node = child;
                                        mediaList.add(node4Sort);
                                        // This break exits only the inner child loop. The check at
                                        // the end of each outer pass then ends the walk, so
                                        // positions[index] is never read once every selection has
                                        // been found.
                                        if (index >= selectedSize) {
                                            break;
                                        }
                                    }

                                }
                            }
                        }
                    } else if (!n.isContainer()) {
                        position++;
                        if (positions[index] == position) {
                            index++;
                            Node4Sort node4Sort = new Node4Sort();
                            node4Sort.index = position;
                            node4Sort.node = n;
                            mediaList.add(node4Sort);

                        }
                    }
                    if (index >= selectedSize) {
                        break;
                    }
                }


                // Restores the caller's order. positionList [4, 1] yields the playlist [leaf 4,
                // leaf 1], and a position with no matching leaf is left out.
                index = 0;
                while (index < selectedSize) {
                    for (Node4Sort node4Sort : mediaList) {
                        if (node4Sort.index == positionList[index])
                            list.add(node4Sort.node);
                    }

                    index++;
                }
            }
        }

        SelectionNodeManager.getInstance().setPlayList(list);
    }

    /**
     * Without reload, an already loaded node is shown synchronously from its existing children.
     * Otherwise the node is loaded or reloaded, and the callback builds groupItems and updates the
     * UI.
     */
    protected void loadContent(boolean reload) {
        // Without a node nothing loads. The flag is still set, but the layout listener also
        // requires a loaded node, so the grid stays unsized.
        if (node == null) {
            isContainerCalculatedDone = true;
            return;
        }
        if (!reload && (node.isLoaded)) {
            // Existing items are kept, for example when only the view was recreated.
            if (groupItems == null)
                groupItems = getGroupItems();
            loading.setVisibility(View.GONE);
            // Only empty face and place nodes get an explanatory message, with the application
            // name filled into its placeholder. Other empty nodes show just the blank placeholder
            // cell.
            if (node.getChildrenCount() > 0) {
                noContent.setVisibility(View.GONE);
            } else {
                if (node.isFace()) {
                    String sentence_face = getString(R.string.in_order_to_see_the_faces_of_family_and_friends_on_this_device_please_turn_on_face_recognition_in_ap).replaceAll("\\[APPLICATION_NAME\\]",
                            getString(R.string.media_home));
                    String sentence_name = getString(R.string.Also_make_sure_to_have_persons_named_so_that_they_appear_in_this_view);
                    noContent.setText(sentence_face + "\n" + sentence_name);
                    noContent.setVisibility(View.VISIBLE);
                } else if (node.isPlace()) {
                    String sentence = getString(R.string.in_order_to_see_places_you_have_visited_on_this_device_use_the_geo_tagging_functions_in_application_).replaceAll("\\[APPLICATION_NAME\\]",
                            getString(R.string.media_home));
                    noContent.setText(sentence);
                    noContent.setVisibility(View.VISIBLE);
                }
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            // Uses the same conditions as showSelectMode to decide whether the host activity shows
            // its select button.
            if (!isSelectMode && !node.isSlideShow() && (node.isSelectable() || (getActivity() instanceof LocalGallaryActivity))) {
                {
                    if (getActivity() instanceof MediaHomeActivity)
                        ((MediaHomeActivity) getActivity()).showSelectButton();
                    if (getActivity() instanceof MediaViewActivity)
                        ((MediaViewActivity) getActivity()).showSelectButton();
                }
            }


            isContainerCalculatedDone = true;
            return;
        }

        MediaNode.LoadedCallback callback = new MediaNode.LoadedCallback() {
            @Override
            public void onLoaded(MediaNode node) {
                if (node.isLoaded) {
                    // For grouped grids the parent loads first, then each child loads separately.
                    // Every child completion rebuilds all of groupItems, so headers and cells fill
                    // in as each group arrives.
                    if (isGroup) {
                        loading.setVisibility(View.GONE);
                        for (MediaNode n : node.children) {
                            n.load(new MediaNode.LoadedCallback() {
                                public void onLoaded(MediaNode node) {
                                    loading.setVisibility(View.GONE);

                                    int i = 0;
                                    boolean allLoaded = true;
                                    for (i = 0; i < GridViewFragment.this.node.children.size(); i++) {
                                        if (!GridViewFragment.this.node.children.get(i).isLoaded) {
                                            allLoaded = false;
                                            break;
                                        }
                                    }

                                    groupItems = getGroupItems();
                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        groupItems = getGroupItems();

                        loading.setVisibility(View.GONE);
                        // A detached fragment skips the message, because getString needs an
                        // attached fragment.
                        if (node.getChildrenCount() > 0 || getActivity() == null) {
                            noContent.setVisibility(View.GONE);
                        } else {
                            if (node.isFace()) {
                                String sentence_face = getString(R.string.in_order_to_see_the_faces_of_family_and_friends_on_this_device_please_turn_on_face_recognition_in_ap).replaceAll("\\[APPLICATION_NAME\\]",
                                        getString(R.string.media_home));
                                String sentence_name = getString(R.string.Also_make_sure_to_have_persons_named_so_that_they_appear_in_this_view);
                                noContent.setText(sentence_face + "\n" + sentence_name);
                                noContent.setVisibility(View.VISIBLE);
                            } else if (node.isPlace()) {
                                String sentence = getString(R.string.in_order_to_see_places_you_have_visited_on_this_device_use_the_geo_tagging_functions_in_application_).replaceAll("\\[APPLICATION_NAME\\]",
                                        getString(R.string.media_home));
                                noContent.setText(sentence);
                                noContent.setVisibility(View.VISIBLE);
                            }
                        }

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    // Refers to the fragment's node explicitly, because the callback parameter of
                    // the same name shadows it.
                    if (!isSelectMode && !GridViewFragment.this.node.isSlideShow() && (GridViewFragment.this.node.isSelectable() || (getActivity() instanceof LocalGallaryActivity)))
                    {
                        if (getActivity() instanceof MediaHomeActivity)
                            ((MediaHomeActivity) getActivity()).showSelectButton();
                        if (getActivity() instanceof MediaViewActivity)
                            ((MediaViewActivity) getActivity()).showSelectButton();
                    }
                } else {
                    // On a failed load the spinner is hidden and groupItems keeps whatever it held
                    // before.
                    loading.setVisibility(View.GONE);
                }
                if (mSwipeRefreshLayout != null)
                    mSwipeRefreshLayout.setRefreshing(false);
                Log4j.debug("loadContent cost: " + (System.currentTimeMillis() - mLogStartTime) + " milliseconds");
            }
        };
        if (reload)
            node.reload(callback);
        else
            node.load(callback);
        // Set right after the load starts. Cell sizing still waits until the node reports itself
        // loaded.
        isContainerCalculatedDone = true;

    }

    private ShowType showType = ShowType.Media;
    /**
     * Overwritten for every item in getGroupItems, so it ends up holding the last item's kind. It
     * is saved in the instance state and decides TV cell proportions.
     */
    private boolean isContainer;

    /**
     * Grouped mode creates one item per grandchild, named after its parent, with GroupId equal to
     * the parent's index. A parent with no children still advances the id, so ids can skip. Flat
     * mode creates one item per child, all in group 0 under the node's own title.
     */
    private List<GroupItem> getGroupItems() {
        List<GroupItem> gitems = new ArrayList<GroupItem>();
        if (node.children != null) {
            if (isGroup) {
                int groupId = 0;
                for (MediaNode n : node.children) {

                    if (n.children != null) {
                        for (MediaNode child : n.children) {
                            GroupItem item = new GroupItem();
                            item.GroupName = n.mediaData.title;
                            item.node = child;
                            item.GroupId = groupId;
                            isContainer = item.node.isContainer();
                            gitems.add(item);
                        }
                    }
                    groupId++;
                }
            } else {
                for (MediaNode n : node.children) {
                    GroupItem item = new GroupItem();
                    item.GroupName = node.mediaData.title;
                    item.node = n;
                    item.GroupId = 0;
                    isContainer = item.node.isContainer();
                    gitems.add(item);
                }
            }
        }
        // The placeholder keeps the count at 1 so the adapter draws a blank cell. Taps on it are
        // ignored because its node is null.
        if (gitems.size() == 0) {
            GroupItem item = new GroupItem();
            item.GroupName = "";
            item.node = null;
            item.GroupId = 0;
            gitems.add(item);
        }

        return gitems;
    }

    private MultiSwipeRefreshLayout mSwipeRefreshLayout;
    private static final String KEY_CONTAINER = "Key_Container";

    /**
     * Pairs a leaf's flattened position with its node, so makePlaybackItems can reorder the
     * matches to the caller's selection order.
     */
    private class Node4Sort {
        public int index;
        public MediaNode node;
    }

    /**
     * Checked state is keyed by grid position, so it must be cleared whenever the items change
     * order. onDestroyActionMode does this.
     */
    CheckedItemManager mCheckedItemManager;

    /**
     * Checks every adapter position, including the placeholder, and updates the counter. The
     * caller redraws the grid.
     */
    public void selectedAll() {
        for (int i = 0; i < adapter.getCount(); i++) {
            mCheckedItemManager.setItemCheckState(i, true);
        }
        mCallback.updateSeletedCount();
    }

    public void unSelectedAll() {
        mCheckedItemManager.clearCheckedState();
        mCallback.updateSeletedCount();
    }


    private class ModeCallback implements ActionMode.Callback {
        private TextView mSelectedCount;
        private ActionMode currentActionMode;
        private View mMultiSelectActionBarView;

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Select toggles between all and none. Choosing none leaves nothing checked, so the
            // check after the switch ends select mode.
            switch (item.getItemId()) {
                case R.id.action_select:
                    if (mCheckedItemManager.getCheckedItemCount() == adapter.getCount()) {
                        unSelectedAll();
                    } else {
                        selectedAll();
                    }
                    adapter.notifyDataSetChanged();
                    break;
                // The positions are copied before finish(), since ending the mode clears the
                // checked state. The first checked position becomes the item shown, and the whole
                // list becomes the playlist.
                case R.id.action_play:
                    int[] positions = mCheckedItemManager.getSortedPositionsAsArray();
                    if (positions != null && positions.length > 0) {
                        finish();
                        startToPreviewItem(positions[0], positions);
                    }
                    break;
            }
            if (!mCheckedItemManager.isExistCheckedItem())
                finish();
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // A NoClassDefFoundError during setup is swallowed, and the mode still starts without
            // the custom title view.
            try {
                getActivity().getMenuInflater().inflate(R.menu.multi_select_menu, menu);
                if (mMultiSelectActionBarView == null) {
                    mMultiSelectActionBarView = LayoutInflater.from(getActivity()).inflate(R.layout.list_multi_select_actionbar, null);
                    mSelectedCount = (TextView) mMultiSelectActionBarView.findViewById(R.id.title);
                }
                mode.setCustomView(mMultiSelectActionBarView);
                // MediaHomeActivity is told that select mode started. onDestroyActionMode sends
                // false when it ends.
                if (getActivity() instanceof MediaHomeActivity)
                    ((MediaHomeActivity) getActivity()).updateTabHost(true);
            } catch (NoClassDefFoundError e) {

            }
            return true;
        }

        /**
         * Runs however the mode ends, whether through finish(), the back action or the close
         * button. It resets select mode, clears all checks and redraws the cells without check
         * boxes.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            isSelectMode = false;
            if (getActivity() instanceof MediaHomeActivity)
                ((MediaHomeActivity) getActivity()).updateTabHost(false);
            mCheckedItemManager.clearCheckedState();
            adapter.notifyDataSetChanged();
        }

        /**
         * Records the mode so finish() can end it later. The custom view is built here only if
         * onCreateActionMode did not build one.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode action, Menu menu) {
            try {
                isSelectMode = true;
                if (mMultiSelectActionBarView == null) {

                    ViewGroup customNav = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.list_multi_select_actionbar, null);
                    action.setCustomView(customNav);
                    mSelectedCount = (TextView) customNav.findViewById(R.id.title);
                }
                currentActionMode = action;
            } catch (NoClassDefFoundError e) {

            }
            return true;
        }

        /**
         * Replaces the "[NUMBER]" token with the count of checked items. It relies on the title
         * view that the action mode callbacks set up, and it does nothing once the fragment is
         * detached.
         */
        public void updateSeletedCount() {
            if (getActivity() == null)
                return;
            String title = getResources().getString(R.string.number_items_selected);
            String text = title.replace("[NUMBER]", Integer.toString(mCheckedItemManager.getCheckedItemCount()));
            mSelectedCount.setText(text);
        }

        /**
         * Does nothing until onPrepareActionMode has stored the mode.
         */
        public void finish() {
            if (currentActionMode != null)
                currentActionMode.finish();
        }
    }
}
