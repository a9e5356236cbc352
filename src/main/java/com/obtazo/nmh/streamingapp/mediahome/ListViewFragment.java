/*
 * Shows a media node's children as a sectioned list and lets the user open folders, preview files,
 * or select several items and play them. onCreate restores the node and root source type from
 * saved state or arguments and creates the section adapter. onCreateView wires the click, scroll
 * and pull-to-refresh handlers and posts the first loadContent. loadContent either draws a storage
 * folder with a breadcrumb path (updateDeviceStorageContent) or loads or reloads the node and
 * turns its children into GroupItem rows through getGroupItems, with one ListViewAdapter per
 * section. Selection state lives in sectionListViewSelectableManager, which ModeCallback, the row
 * views and PlayListMakerTask all share. startToPreviewItem finally hands a playlist to
 * SelectionNodeManager and opens MediaPreviewActivity.
 */
package com.obtazo.nmh.streamingapp.mediahome;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.widget.Toolbar;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.Utility.SelectionNodeManager;
import com.obtazo.nmh.streamingapp.common.DrawerLayoutActivity;
import com.obtazo.nmh.streamingapp.common.FragmentChangedInterface;
import com.obtazo.nmh.streamingapp.common.ListWithSectionAdapter;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.localrender.MediaPreviewActivity;
import com.obtazo.nmh.streamingapp.widget.MultiSwipeRefreshLayout;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.upnplib.localImp.LocalMediaSourceManager;
import com.obtazo.nmh.upnplib.localImp.SDCardStatusManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Folder navigation, title changes and breadcrumb pops reach the host only through the
 * FragmentChangedInterface given to setFragmentChangedListener; with none set, those actions do
 * nothing.
 */
public class ListViewFragment extends Fragment {
    private final static Logger Log4j = Logger.getLogger(ListViewFragment.class);

    private final static String ID = ListViewFragment.class.getSimpleName();

    /**
     * Node whose children are listed. It is set in onCreate and null-checked before loading, so a
     * fragment created with neither arguments nor saved state shows nothing.
     */
    protected MediaNode node;
    /**
     * Held weakly so the fragment does not keep its listener alive. Every use reads it again and
     * skips the call when it was cleared or never set.
     */
    private WeakReference<FragmentChangedInterface> fragmentChangedInterfaceWeakReference;

    /**
     * True when each child of the node is itself a section whose own children are the rows.
     * onCreate forces it false when browsing local folders.
     */
    protected boolean isGroup = false;

    /**
     * Created in onCreate and notified in onResume; the list view is bound to
     * listWithSectionAdapter instead.
     */
    private ListViewAdapter adapter;

    /**
     * The adapter actually bound to the list. It holds one ListViewAdapter per section and maps
     * flat list positions to GroupItems across sections.
     */
    private ListWithSectionAdapter listWithSectionAdapter;

    /**
     * Progress view, hidden by each load path once content or a finished callback arrives.
     */
    private View loading;
    private ListView listView;

    /**
     * Set from getGroupItems. A non-null value lets a non-refresh visit to an already loaded node
     * skip rebuilding the sections.
     */
    private List<GroupItem> groupItems;

    /**
     * Breadcrumb row of clickable path labels, rebuilt by setPathLink. pathScrollView wraps it and
     * is hidden for listings that are not folders.
     */
    private LinearLayout pathLayout;
    private HorizontalScrollView pathScrollView;

    /**
     * Media library the listing belongs to. It is saved as its ordinal, forwarded to
     * MediaViewActivity, and used for thumbnail scaling and for making local photo, video and
     * music items selectable.
     */
    private MediaNode.MediaItemsRootSourceType mRootSourceType;
    /**
     * Action-mode listener, created when a storage folder is drawn or a selectable node is shown.
     * showSelectMode, selectedAll and the Select action all call into it.
     */
    private ModeCallback mCallback;
    /**
     * Set in onPrepareActionMode and cleared in onDestroyActionMode. While it is set, taps open
     * nothing and rows draw selection marks.
     */
    private boolean isSelectMode = false;
    /** A pause cancelled the node's load; the next resume starts it again. */
    private boolean loadCancelled;
    /**
     * Items chosen in select mode, matched by identity rather than by position.
     */
    private SectionListViewSelectableManager sectionListViewSelectableManager = new SectionListViewSelectableManager();
    /**
     * Kept from onCreateView so ListViewAdapter can inflate its row layouts.
     */
    private LayoutInflater inflater;
    private Toolbar toolbar;

    /**
     * May be absent from the layout, so every use is null-checked. Its enabled state follows the
     * scroll position of the list.
     */
    private MultiSwipeRefreshLayout mSwipeRefreshLayout;

    // Start time used to log how long loading the content takes.
    private long mLogStartTime;

    /**
     * Builds the list view, binds the section adapter and installs the tap, scroll and refresh
     * handlers. The first load is posted so that it runs after this method has assigned every view
     * it touches.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_listview, container, false);
        this.inflater = inflater;

        loading = v.findViewById(R.id.loading);
        pathLayout = (LinearLayout) v.findViewById(R.id.pathlayout);
        pathScrollView = (HorizontalScrollView) v.findViewById(R.id.pathScrollView);
        listView = (ListView) v.findViewById(R.id.listView);
        // The list saves no view state of its own; the node is saved in onSaveInstanceState and
        // the rows are rebuilt from it.
        listView.setSaveEnabled(false);
        // listWithSectionAdapter already exists here because onCreate runs before onCreateView.
        listView.setAdapter(listWithSectionAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // In select mode a tap belongs to the action mode, which toggles the row instead
                // of opening it.
                if (isSelectMode || listWithSectionAdapter == null)
                    return;
                // position is the flat list position; the section adapter resolves it to the
                // GroupItem of the matching section.
                GroupItem groupItem = (GroupItem) listWithSectionAdapter.getItem(position);
                MediaNode item = groupItem.node;
                if (item == null || getActivity() == null)
                    return;
                // Containers in folder browsing or on a third-party server go to the host through
                // changed2Fragment. Other containers open MediaViewActivity with the child node,
                // DisplayType false and the root source ordinal.
                if (item.isContainer()) {
                    if (item.isBrowser4Folder() || item.isThirdPartyMediaServer()) {
                        if (fragmentChangedInterfaceWeakReference != null) {
                            FragmentChangedInterface fci = fragmentChangedInterfaceWeakReference.get();
                            if (fci != null) {
                                fci.changed2Fragment(item);
                            }
                        }
                    } else {
                        Intent intent = new Intent(getActivity(), MediaViewActivity.class);
                        item.saveTo(intent);
                        intent.putExtra("DisplayType", false);
                        intent.putExtra("RootSource", mRootSourceType.ordinal());
                        startActivity(intent);
                    }
                } else {
                    // A file starts the previewer at the tapped row with no checked positions, so
                    // the playlist is built from the node's children.
                    startToPreviewItem(position, null);
                }
            }
        });

        // PauseOnScrollListener with both flags false keeps image loading running while scrolling
        // and flinging, and passes the scroll events on to the inner listener.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false, new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mSwipeRefreshLayout == null)
                    return;
                // With no rows or no node there is nothing to refresh, so the pull gesture is
                // turned off.
                if (listView.getChildCount() == 0 || node == null) {
                    mSwipeRefreshLayout.setEnabled(false);
                    return;
                }

                // Refresh is enabled only when the first row is fully in view at the top. A
                // downward swipe farther down the list therefore scrolls instead of refreshing.
                boolean firstVisibleCompleteItem = (firstVisibleItem == 0)
                        && listView.getChildAt(0) != null && listView.getChildAt(0).getTop() >= 0;

                if (firstVisibleCompleteItem) {
                    mSwipeRefreshLayout.setEnabled(true);
                } else {
                    mSwipeRefreshLayout.setEnabled(false);
                }
            }
        }));

        // Posting with zero delay runs the first load after onCreateView returns. By then
        // mSwipeRefreshLayout, found below, is assigned, and the load callbacks use it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The load callback logs the time elapsed since this moment.
                mLogStartTime = System.currentTimeMillis();
                loadContent(false);
            }
        }, 0);

        mSwipeRefreshLayout = (MultiSwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        if (mSwipeRefreshLayout != null){
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    SDCardStatusManager.getInst().checkSDCardStatus();// update the current SDCard status
                    // The spinner keeps turning until the load callback or
                    // updateDeviceStorageContent turns it off.
                    mSwipeRefreshLayout.setRefreshing(true);
                    loadContent(true);
                }
            });
            if (getActivity() != null && getActivity() instanceof DrawerLayoutActivity){
                ((DrawerLayoutActivity)getActivity()).enableSwipeRefreshLayout(mSwipeRefreshLayout);

            }
        }
        return v;

    }

    /**
     * Saves the current node and the root source type.
     *
     * @param outState Adapter view fragment state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(node != null)
            node.saveTo(outState);
        // onCreate reads this key with default 0 and uses it to index the enum values, so the
        // stored ordinal must be a valid index into them.
        outState.putInt("RootSource", mRootSourceType.ordinal());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over arguments, so a recreated fragment shows the node it
        // last saved instead of the one it was created with.
        if(savedInstanceState!=null){
            node = MediaNode.loadFrom(savedInstanceState);
            int index =savedInstanceState.getInt("RootSource", 0);
            // When the key is absent, index 0 selects the first root source type.
            mRootSourceType = MediaNode.MediaItemsRootSourceType.values()[index];
        }
        else if (getArguments() != null) {
            node = MediaNode.loadFrom(getArguments());
            int index = getArguments().getInt("RootSource", 0);
            mRootSourceType = MediaNode.MediaItemsRootSourceType.values()[index];
        }

        // Header-grid nodes are shown as sections, except that browsing local folders always uses
        // one flat section.
        if (node != null) {
            isGroup = node.isHeaderGridview();
            if (node.isBrowser4Folder() && LocalMediaSourceManager.getInst().isLocal()) {
                isGroup = false;
            }
        }

        adapter = new ListViewAdapter();
        listWithSectionAdapter = new ListWithSectionAdapter(getActivity(), isGroup, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        // The restart passes isRefresh true, so it goes through node.reload even when
        // node.isLoaded is set.
        if (loadCancelled) {
            loadCancelled = false;
            loadContent(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (node != null) {
            // Pending node loads are cancelled on every pause; onResume starts a cancelled one
            // again.
            loadCancelled = node.cancel();
        }
    }

    /**
     * Replaces any earlier listener. Only a weak reference is kept, so the caller must keep the
     * listener reachable for as long as the fragment needs it.
     */
    public void setFragmentChangedListener(FragmentChangedInterface fragmentChangedInterface){
        fragmentChangedInterfaceWeakReference = new WeakReference<>(fragmentChangedInterface);
    }

    /**
     * Opens MediaPreviewActivity with a playlist. With checked positions, PlayListMakerTask
     * collects the selected items in the background and the preview starts at index 0. Otherwise
     * the playlist is the node's files and the start index is the tapped row's place among them.
     * On both paths the selection is cleared and nothing opens when the playlist is empty.
     */
    private void startToPreviewItem(int position, int[] arrCheckedPositions) {
        final ArrayList<MediaNode> fileList = new ArrayList<MediaNode>();
        GroupItem groupItem = (GroupItem) listWithSectionAdapter.getItem(position);
        MediaNode item = groupItem.node;

        final int index;

        if (item == null || getActivity() == null)
            return;
        final Intent intent = new Intent(getActivity(), MediaPreviewActivity.class);
        node.saveTo(intent);
        // Converts the flat list position into an item index that does not count section header
        // rows.
        index = listWithSectionAdapter.indexExceptionSection(position);
        if (arrCheckedPositions != null && arrCheckedPositions.length > 0) {
            // The callback runs on the main thread after the background collection. It builds its
            // own intent, stores the collected list in SelectionNodeManager and adds the checked
            // positions.
            new PlayListMakerTask(this, new PlayListMakerTask.LoaderCallback() {
                @Override
                public void onLoaded(ArrayList<MediaNode> list) {
                    Intent intent = new Intent(getActivity(), MediaPreviewActivity.class);
                    sectionListViewSelectableManager.clear();
                    intent.putExtra("ItemIndex", 0);
                    SelectionNodeManager.getInstance().setPlayList(list);
                    if (arrCheckedPositions != null && arrCheckedPositions.length > 0) {
                        intent.putExtra("PositionList", arrCheckedPositions);
                    }
                    if (SelectionNodeManager.getInstance().size() > 0) {
                        startActivity(intent);
                    }
                }
            }).execute(null, null);
            return;
        }

        // the play list holds no folders, so the leading folders are skipped in the index
        int containerSize = 0;
        if (node.isBrowser4Folder() || node.isThirdPartyMediaServer()) {
            Iterator<MediaNode> iterator = node.children.iterator();
            // Counting stops at the first file, so it matches fileList when containers come first.
            // Example: children [dirA, dirB, song1, song2] with song2 tapped at index 3 gives
            // containerSize 2 and targetIndex 1, which is song2's place in fileList.
            while (iterator.hasNext() && iterator.next().isContainer()) {
                containerSize++;
            }
        }
        int targetIndex = index - containerSize;

        if (node.isBrowser4Folder() || node.isThirdPartyMediaServer()) {
            for (MediaNode node1 : node.children) {
                if (!node1.isContainer()) {
                    fileList.add(node1);
                }
            }
        } else {
            // Outside folder browsing, container children are flattened one level: their files
            // join the list in order and deeper containers are skipped. containerSize stays 0 on
            // this path, so targetIndex equals the index without headers.
            for (MediaNode node1 : node.children) {
                if (node1.isContainer()) {
                    if (node1.children != null) {
                        for (MediaNode node2 : node1.children) {
                            if (!node2.isContainer())
                                fileList.add(node2);
                        }
                    }
                } else if (!node1.isContainer()) {
                    fileList.add(node1);
                }
            }
        }

        // The selection is cleared before leaving. The playlist is built from the node's children,
        // not from the selected items.
        sectionListViewSelectableManager.clear();

        intent.putExtra("ItemIndex", targetIndex);
        // MediaPreviewActivity gets the playlist from SelectionNodeManager. The intent carries the
        // node, the start index and, when given, the checked positions.
        SelectionNodeManager.getInstance().setPlayList(fileList);
        if (arrCheckedPositions != null && arrCheckedPositions.length > 0) {
            intent.putExtra("PositionList", arrCheckedPositions);
        }
        // An empty playlist, for example a folder holding only subfolders, opens nothing.
        if (fileList.size() > 0) {
            startActivity(intent);
        }
    }

    /**
     * True when the node reports itself selectable, or for any node whose root source is local
     * photo, local video or local music.
     */
    private boolean selectable() {
        if (node.isSelectable())
            return true;
        else
            return (mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Photo_Local ||
                    mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Video_Local ||
                    mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Music_Local);
    }

    /**
     * 1) title
     * 2) path link
     * 3) node list(notify data set changed)
     */
    private void updateDeviceStorageContent() {
        pathScrollView.setVisibility(View.VISIBLE);
        // A relativePath of "Music/Rock" is split into ["Music", "Rock"] for the breadcrumb. With
        // no path, only the device name and a trailing arrow are shown.
        String pathStr = node.mediaData != null && node.mediaData.relativePath != null ? node.mediaData.relativePath : null;
        setPathLink(pathStr == null ? null : pathStr.split("/"));

        loading.setVisibility(View.GONE);

        // folder content
        List<GroupItem> groupItemList = new ArrayList<GroupItem>();
        // Each child becomes a row that carries its own title, and all rows go into one section
        // named after the folder.
        for (MediaNode child : node.children) {
            GroupItem groupItem = new GroupItem();
            groupItem.GroupName = child.mediaData.title;
            groupItem.node = child;
            groupItem.GroupId = 0;
            groupItemList.add(groupItem);
        }
        ListViewAdapter mAdapter = new ListViewAdapter();
        mAdapter.setContent(groupItemList);
        listWithSectionAdapter.addSection(node.mediaData.title, mAdapter);

        // Folder listings always get multi-choice mode, whether or not selectable() holds.
        mCallback = new ModeCallback();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(mCallback);
        // stop refreshing and update the listview
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(false);

        if (listWithSectionAdapter != null) {
            listWithSectionAdapter.notifyDataSetChanged();
        }

        //title
        if (node.mediaData != null) {
            titleChanged(node.mediaData.title);
        }

    }

    /**
     * Picks one of three paths. Folders are drawn straight from node.children and are also
     * reloaded on refresh. An already loaded node reuses its data. Any other node is loaded, or
     * reloaded when isRefresh is true, with a callback that builds the rows and turns on
     * selection.
     */
    protected void loadContent(boolean isRefresh) {
        if (node == null)
            return;

        boolean isFolder = node.isBrowser4Folder();
        // On OTG storage only the root path takes the folder path here. Deeper OTG nodes go
        // through loading and are drawn by updateDeviceStorageContent from the callback.
        if (node.isFromOTGStorage()) {
            isFolder = node.isRootPath();
        }

        if (isFolder) {
            // On refresh the folder is drawn at once from the current children, by the call below,
            // and again when the reload callback fires.
            if (isRefresh) {
                node.reload(new MediaNode.LoadedCallback() {
                    @Override
                    public void onLoaded(MediaNode item) {
                        updateDeviceStorageContent();
                    }
                });
            }
            updateDeviceStorageContent();
            return;
        }

        // Listings that are not folders have no breadcrumb.
        pathScrollView.setVisibility(View.GONE);

        // A node that is already loaded is shown without another request unless this is a refresh.
        if (!isRefresh && node.isLoaded) {
            if(node.isBrowser4Folder()) {
                if (node.isFromOTGStorage()){
                    updateDeviceStorageContent();
                }
                if (listWithSectionAdapter != null) {
                    // refresh current folder(List)
                    listWithSectionAdapter.notifyDataSetChanged();
                }
            } else {
                // Sections are built once; later visits only notify the adapter.
                if (groupItems == null)
                    groupItems = getGroupItems();

                loading.setVisibility(View.GONE);
                if (listWithSectionAdapter != null)
                    listWithSectionAdapter.notifyDataSetChanged();

                //start actionmode to select
                if (selectable()) {
                    if(getActivity() instanceof MediaHomeActivity) {
                        ((MediaHomeActivity)getActivity()).showSelectButton();
                    }
                    if(getActivity() instanceof MediaViewActivity) {
                        ((MediaViewActivity)getActivity()).showSelectButton();
                    }

                    mCallback = new ModeCallback();
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                    listView.setMultiChoiceModeListener(mCallback);
                }
            }
        } else {
            MediaNode.LoadedCallback loadedCallback = new MediaNode.LoadedCallback() {
                @Override
                public void onLoaded(final MediaNode item) {
                    // In group mode each child is a section whose children load separately. Every
                    // child's callback rebuilds all sections from what has arrived so far, so
                    // sections appear as their loads finish.
                    if (isGroup) {
                        loading.setVisibility(View.GONE);
                        // The loop variable hides the node field, so the inner callback uses
                        // ListViewFragment.this.node to reach the parent's children.
                        for (MediaNode node : item.children) {
                            MediaNode.LoadedCallback lc = new MediaNode.LoadedCallback() {
                                @Override
                                public void onLoaded(MediaNode item) {
                                    loading.setVisibility(View.GONE);
                                    boolean all_children_are_loaded = true;
                                    for (MediaNode child : ListViewFragment.this.node.children) {
                                        if (!child.isLoaded) {
                                            all_children_are_loaded = false;
                                            break;
                                        }
                                    }

                                    groupItems = getGroupItems();
                                    if (listWithSectionAdapter != null)
                                        listWithSectionAdapter.notifyDataSetChanged();
                                }
                            };
                            node.load(lc);
                        }
                    } else {
                        // When the node did not finish loading, the callback only hides the
                        // spinner and leaves the rows as they were.
                        if (item.isLoaded) {
                            loading.setVisibility(View.GONE);
                            if (item.isFromOTGStorage()) {
                                updateDeviceStorageContent();
                            } else {
                                groupItems = getGroupItems();
                            }
                            if (listWithSectionAdapter != null)
                                listWithSectionAdapter.notifyDataSetChanged();
                        } else {
                            loading.setVisibility(View.GONE);
                        }
                    }
                    // The refresh spinner stops here in both modes, even though group-mode
                    // children may still be loading.
                    if (mSwipeRefreshLayout != null)
                        mSwipeRefreshLayout.setRefreshing(false);
                    // selectable
                    if (selectable()) {
                        //start actionmode to select
                        if(getActivity() instanceof MediaHomeActivity) {
                            ((MediaHomeActivity)getActivity()).showSelectButton();
                        }
                        if(getActivity() instanceof MediaViewActivity) {
                            ((MediaViewActivity)getActivity()).showSelectButton();
                        }

                        mCallback = new ModeCallback();
                        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                        listView.setMultiChoiceModeListener(mCallback);
                    }

                    // Measured from mLogStartTime, which is set only when onCreateView posts the
                    // first load.
                    Log4j.debug("loadContent cost: " + (System.currentTimeMillis() - mLogStartTime) + " milliseconds");
                }
            };

            if (isRefresh) {
                node.reload(loadedCallback);
            } else {
                node.load(loadedCallback);
            }
        }
    }

    /**
     * Starts the action mode from code. Checking row 0 in CHOICE_MODE_MULTIPLE_MODAL starts the
     * mode and reports the check to ModeCallback. clearChoices and the manager's clear then undo
     * that check, so the mode opens with nothing selected.
     */
    public void showSelectMode() {
        if (selectable() && !isSelectMode) {
            listView.setItemChecked(0, true);
            listView.clearChoices();
            sectionListViewSelectableManager.clear();
            listWithSectionAdapter.notifyDataSetChanged();
            mCallback.updateSeletedCount();
        }
    }

    /**
     * Rebuilds every section of listWithSectionAdapter from node.children. Group mode makes one
     * section per child, titled by that child. Flat mode puts all children into one untitled
     * section whose rows carry the node's own title as GroupName. The returned list gets a
     * null-node placeholder when nothing was added to it.
     */
    private  List<GroupItem> getGroupItems(){
        listWithSectionAdapter.clearSection();
        List<GroupItem> groupItemList = new ArrayList<GroupItem>();
        if (node.children != null) {
            if (isGroup) {
                for (MediaNode child : node.children) {
                    List<GroupItem> sectionItemList = new ArrayList<GroupItem>();
                    // A child whose children are not loaded gets no section, so in group mode a
                    // section appears only after that child has loaded.
                    if (child.children != null) {
                        for (MediaNode childChild : child.children) {
                            GroupItem groupItem = new GroupItem();
                            groupItem.GroupName = childChild.mediaData.title;
                            groupItem.node = childChild;
                            groupItem.GroupId = 0;
                            sectionItemList.add(groupItem);
                        }

                        ListViewAdapter mAdapter = new ListViewAdapter();
                        mAdapter.setContent(sectionItemList);
                        listWithSectionAdapter.addSection(child.mediaData.title, mAdapter);
                    }
                }
            } else {
                // Flat mode builds a single section holding every child, folders and files alike.
                List<GroupItem> sectionItemList = new ArrayList<GroupItem>();
                for (MediaNode child : node.children) {
                    GroupItem groupItem = new GroupItem();
                    groupItem.GroupName = node.mediaData.title;
                    groupItem.node = child;
                    groupItem.GroupId = 0;
                    sectionItemList.add(groupItem);
                }
                ListViewAdapter mAdapter = new ListViewAdapter();
                mAdapter.setContent(sectionItemList);
                listWithSectionAdapter.addSection("", mAdapter);
            }
        }

        if (groupItemList.size() == 0) {
            GroupItem groupItem = new GroupItem();
            groupItem.GroupName ="";
            groupItem.node = null;
            groupItem.GroupId = 0;
            groupItemList.add(groupItem);
        }
        return groupItemList;
    }

    /**
     * One-line sans-serif label in the list title color, sized in pixels from the dimension
     * resource. Path names and the " >" separators both use it.
     */
    private TextView getTextView() {
        TextView textView = new TextView(getActivity());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_text_size_normal));
        textView.setTypeface(Typeface.SANS_SERIF);
        textView.setTextColor(getResources().getColor(R.color.text_color_title_listview));
        textView.setLines(1);
        return textView;
    }

    /**
     * Rebuilds the breadcrumb: the device name first, then a " >" and a label for each non-empty
     * segment. Each label is tagged with how many levels above the current folder it is. Example:
     * ["Music", "Rock"] tags the device 2, "Music" 1 and "Rock" 0. Empty segments are skipped but
     * still count in the index.
     */
    private void setPathLink(String[] paths) {
        if(getActivity() == null)
            return;
        // Removes the old labels without requesting a layout; each addView that follows requests
        // one.
        pathLayout.removeAllViewsInLayout();

        String device_name;
        if (LocalMediaSourceManager.getInst().isSDCard()) {
            device_name = " " + getString(R.string.device_sdcard);
        } else {
            device_name = " " + getString(R.string.device_storage);
        }

        addTextview(device_name, paths == null ? 0 : paths.length);
        // With no segments the row ends in a bare arrow after the device name and is not scrolled.
        if (paths == null || paths.length == 0) {
            TextView pathTextView = getTextView();
            pathTextView.setText(" >");
            pathLayout.addView(pathTextView);
            return;
        }

        //path link
        for (int pathIndex = 0; pathIndex < paths.length; pathIndex++) {
            String path = paths[pathIndex];
            if (path.length() == 0)
                continue;
            TextView pathTextView = getTextView();
            pathTextView.setText(" >");
            pathLayout.addView(pathTextView);
            addTextview(path, paths.length - pathIndex - 1);
        }

        scrollToBottom(pathScrollView, pathLayout);
    }

    /**
     * idx becomes the view tag that PathClickListener reads as the number of levels to pop. The
     * label gets 10 px margins on each side and wraps its content.
     */
    private void addTextview(String name, int idx) {
        TextView pathTextView = getTextView();
        pathTextView.setText(name);
        pathTextView.setTextColor(getResources().getColor(R.color.text_color_title_listview));
        pathTextView.setOnClickListener(new PathClickListener());
        pathTextView.setTag(idx);
        LinearLayout.LayoutParams linearLayoutParams =
                GetLayoutParams(10, 10, 0, 0);
        pathLayout.addView(pathTextView, linearLayoutParams);
    }

    /**
     * Scrolls a horizontal container to its right end. Posting waits until the new labels have
     * been measured. Example: content 900 px wide in a 600 px view scrolls to x 300; content
     * narrower than the view gives a negative offset, which is clamped to 0.
     */
    public static void scrollToBottom(final View scroll, final View inner) {
        // Ensure the scroll view is properly layed out
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (scroll == null || inner == null) {
                    return;
                }

                int offset = inner.getMeasuredWidth() - scroll.getWidth();
                if (offset < 0) {
                    offset = 0;
                }
                scroll.scrollTo(offset, 0);
            }
        });
    }

    /**
     * Wrap-content params with the given horizontal margins. Width and height are applied only
     * when width is nonzero, so a width of 0 keeps wrap-content even when a height is passed.
     */
    protected LinearLayout.LayoutParams GetLayoutParams(int leftMargin, int rightMargin, int width, int height)
    {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = leftMargin;
        layoutParams.rightMargin = rightMargin;
        if(width != 0)
        {
            layoutParams.width = width;
            layoutParams.height = height;
        }
        return layoutParams;
    }

    /**
     * Forwards the title to the host when a listener is still registered.
     */
    private void titleChanged(String title){
        if (fragmentChangedInterfaceWeakReference != null){
            FragmentChangedInterface fci = fragmentChangedInterfaceWeakReference.get();
            if (fci != null){
                fci.titleChanged(title);
            }
        }
    }

    /**
     * Selects, in section order, every file and every container whose show type is Folder across
     * all sections. In folder browsing each item's own show type decides; elsewhere the current
     * node's does. The count is updated and the rows are redrawn afterwards.
     */
    public void selectedAll() {
        // Clearing first keeps repeated calls from adding the same items twice, since add does not
        // check for duplicates.
        sectionListViewSelectableManager.clear();
        for ( Adapter adapter :listWithSectionAdapter.allAdapters()) {
            int count = adapter.getCount();
            for(int position=0; position<count; position++) {
                GroupItem groupItem = (GroupItem) adapter.getItem(position);
                MediaNode.ShowType showType = node.getShowType();
                if (node.isBrowser4Folder()) {
                    showType = groupItem.node.getShowType();
                }
                if (!groupItem.node.isContainer() || showType == MediaNode.ShowType.Folder )
                    sectionListViewSelectableManager.add(groupItem);
            }

        }
        // Needs mCallback and the title view it created when the action mode started.
        mCallback.updateSeletedCount();
        listWithSectionAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the list's checks and the selection. The manager is cleared last because
     * setItemChecked, while an action mode is active, calls onItemCheckedStateChanged, which could
     * toggle that row back into the selection.
     */
    public void unSelectedAll(){
        listView.clearChoices();
        listView.setItemChecked(isGroup ? 1 : 0, false);
        sectionListViewSelectableManager.clear();
    }

    /**
     * Read by PlayListMakerTask through its weak reference to the fragment.
     */
    public SectionListViewSelectableManager getSectionListViewSelectableManager(){
        return sectionListViewSelectableManager;
    }

    public MediaNode getCurrentNode(){
        return node;
    }

    /**
     * Drives the list's contextual action mode. It inflates the menu and a custom title that shows
     * the selected count, toggles items as the list reports checks, and handles Play and Select.
     * The list's own check states are cleared freely; sectionListViewSelectableManager holds the
     * real selection.
     */
    private class ModeCallback implements AbsListView.MultiChoiceModeListener {

        private TextView mSelectedCount;
        private View mMultiSelectActionBarView;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
           try {
               android.view.MenuInflater inflater = getActivity().getMenuInflater();
               inflater.inflate(R.menu.multi_select_menu, menu);
               // The custom title view is inflated once and reused by later action modes.
               if (mMultiSelectActionBarView == null) {
                   mMultiSelectActionBarView = LayoutInflater.from(getActivity())
                           .inflate(R.layout.list_multi_select_actionbar, null);
                   mSelectedCount = (TextView) mMultiSelectActionBarView.findViewById(R.id.title);
               }
               mode.setCustomView(mMultiSelectActionBarView);
               if (getActivity() instanceof  MediaHomeActivity) {
                   ((MediaHomeActivity) getActivity()).updateTabHost(true);
               }
               // Each new action mode starts with an empty selection.
               sectionListViewSelectableManager.clear();

           }catch (NoClassDefFoundError e){

           }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            try{
                // Runs after creation and after every invalidate, so rows draw selection marks
                // from the first prepare on.
                isSelectMode = true;
                if (mMultiSelectActionBarView == null) {
                    ViewGroup customNav = (ViewGroup) LayoutInflater.from(getActivity())
                            .inflate(R.layout.list_multi_select_actionbar, null);
                    mode.setCustomView(customNav);
                    mSelectedCount = (TextView) customNav.findViewById(R.id.title);
                }
            }catch (NoClassDefFoundError e){

            }
            return true;

        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.action_play:
                    // Finds each selected item's flat position by identity and stores its index
                    // without headers. The flat position of the first match becomes the start row.
                    // Example: selected items at flat rows 3 and then 1, in selection order, give
                    // targetIndex 3.
                    int count = sectionListViewSelectableManager.selectedCount();
                    if(count > 0) {
                        int[] positions = new int[count];
                        int targetIndex = 0;
                        int index = 0;
                        int size = listWithSectionAdapter.getCount();
                        for (GroupItem groupItem : sectionListViewSelectableManager.getSelectedItems()) {
                            for (int i = 0; i < size; i++) {
                                Object object = listWithSectionAdapter.getItem(i);
                                if (object != null && object == groupItem) {
                                    positions[index] = listWithSectionAdapter.indexExceptionSection(i);
                                    if (index == 0) {
                                        targetIndex = i;
                                    }
                                    index++;
                                }
                            }
                        }

                        // Finishing the mode clears isSelectMode and the list's checks but not the
                        // manager. The background task still reads the selection, and the task's
                        // callback clears it afterwards.
                        if (positions.length > 0) {
                            if (mode != null) {
                                mode.finish();
                            }
                            startToPreviewItem(targetIndex, positions);
                        }
                    }
                    break;
                // Works as a toggle. When every eligible row is already selected it deselects all;
                // otherwise it selects all. In folder browsing the total counts only files and
                // Folder-type containers, as selectedAll does. Elsewhere it is compared with the
                // count of all rows that are not headers.
                case R.id.action_select:
                    if (node.isBrowser4Folder()) {
                        int totalCount = 0;
                        for ( Adapter adapter: listWithSectionAdapter.allAdapters() ) {
                            int size = adapter.getCount();
                            for(int index=0; index < size; index++) {
                                GroupItem groupItem = (GroupItem) adapter.getItem(index);
                                MediaNode.ShowType showType = node.getShowType();
                                if (node.isBrowser4Folder()) {
                                    showType = groupItem.node.getShowType();
                                }
                                if (!groupItem.node.isContainer() || showType == MediaNode.ShowType.Folder) {
                                    totalCount = totalCount + 1;
                                }
                            }
                        }
                        if(totalCount == sectionListViewSelectableManager.selectedCount()) {
                            unSelectedAll();
                            // Refreshes the title to show the now empty selection.
                            updateSeletedCount();
                        } else {
                            selectedAll();
                        }
                    } else {
                        if (listWithSectionAdapter.getCountExceptSection() == sectionListViewSelectableManager.selectedCount()) {
                            unSelectedAll();
                            updateSeletedCount();
                        } else {
                            selectedAll();
                        }
                    }
                    break;

            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending the mode leaves the manager as it is; the next onCreateActionMode clears it.
            isSelectMode = false;
            if (getActivity() instanceof MediaHomeActivity) {
                ((MediaHomeActivity) getActivity()).updateTabHost(false);
            }
            listView.clearChoices();
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                              boolean checked) {

            // position is a flat list position; a row that resolves to no item is ignored.
            GroupItem item = (GroupItem) listWithSectionAdapter.getItem(position);

            if (item == null)
                return;

            MediaNode.ShowType showType = node.getShowType();
            if (node.isBrowser4Folder()) {
                showType = item.node.getShowType();
            }
            // Files always toggle. Containers toggle only when the show type is Folder, Artist,
            // Album or Genre, so other container rows stay out of the selection even though the
            // list marks them checked.
            if ( !item.node.isContainer()
                    || showType == MediaNode.ShowType.Folder
                    || showType == MediaNode.ShowType.Artist
                    || showType == MediaNode.ShowType.Album
                    || showType == MediaNode.ShowType.Genre) {
                sectionListViewSelectableManager.toggle(item);
            }

            updateSeletedCount();

            // invalidate calls onPrepareActionMode again, and notifying the adapter redraws the
            // selection marks.
            mode.invalidate();
            listWithSectionAdapter.notifyDataSetChanged();
        }


        /**
         * Puts the current count in place of [NUMBER] in the string resource; with three items
         * selected the title shows 3 there.
         */
        public void updateSeletedCount() {
            String selectedFormat = getResources().getString(R.string.number_items_selected);
            String selectedStr = selectedFormat.replace("[NUMBER]", Integer.toString(sectionListViewSelectableManager.selectedCount()));
            mSelectedCount.setText(selectedStr);
        }

    }

    /**
     * A tag of 0 is the current folder and does nothing. A positive tag clears the selection and
     * asks the host, through popFragement, to go back that many levels.
     */
    class PathClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // addTextview stores the tag as an Integer, and it is parsed back from its string form
            // here.
            int dep = Integer.valueOf(view.getTag().toString());
            if(dep > 0) {
                unSelectedAll();
                if (fragmentChangedInterfaceWeakReference != null) {
                    FragmentChangedInterface fci = fragmentChangedInterfaceWeakReference.get();
                    if (fci != null) {
                        fci.popFragement(dep);
                    }
                }
            }
        }
    }

    /**
     * Adapter for one section. It holds a list of GroupItems and draws each row in one of four
     * layouts: artist or genre, album, folder or group, and media.
     */
    public class ListViewAdapter extends BaseAdapter {

        private List<GroupItem> listItems;

        private int mItemHeight = 0;
        private int mNumColumns = 0;

        /**
         * The list is kept by reference; later changes to it show up at the next notify.
         */
        public void setContent(List<GroupItem> list) {
            listItems = list;
        }

        // implement BaseAdapter Methods
        @Override
        public int getCount() {
            if (listItems != null) {
                return listItems.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // A position past the end returns null instead of throwing.
            if (listItems != null && position < listItems.size())
                return listItems.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Cached child views of a row, stored as the row's tag. isFolder records whether the row
         * came from the folder layout, so recycling can tell folder rows from media rows.
         */
        public class ViewHolder{
            public ImageView mImageView;
            public TextView  mTextLine1;
            public TextView  mTextLine2;
            public TextView  mTextLine3;

            public ImageView imgCheckBox;
            public ImageView imgArrowIcon;
            public boolean isFolder;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A section holding only the placeholder with a null node is drawn as an empty view.
            if(listItems.size() ==1 && listItems.get(0).node == null)
                return new View(parent.getContext());


            MediaNode item = listItems.get(position).node;

            // The show type comes from the current node, except in folder browsing and on
            // third-party servers, where each item decides. On a third-party server, containers
            // and items of class storageFolder are forced to Folder.
            MediaNode.ShowType showType = node.getShowType();
            if (node.isBrowser4Folder()) {
                showType = item.getShowType();
            } else if (node.isThirdPartyMediaServer()) {
                showType = item.getShowType();
                if (item.mediaData.type == ItemType.Container || item.mediaData.clazz.equalsIgnoreCase("storageFolder")) {
                    showType = MediaNode.ShowType.Folder;
                }
            }

            if (showType == MediaNode.ShowType.Artist || showType == MediaNode.ShowType.Genre) {

                ViewHolder holder;

                // A new row is inflated only when there is no recycled view carrying a holder.
                if (convertView == null || convertView.getTag() == null) {
                    holder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.fragment_listview_artist, parent, false);
                    holder.mTextLine1 = (TextView) convertView.findViewById(R.id.txtTitle);
                    holder.imgArrowIcon = (ImageView) convertView.findViewById(R.id.videoIcon);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                String artist;
                if (showType == MediaNode.ShowType.Artist) {
                    artist = item.mediaData.artist;
                } else {
                    artist = item.mediaData.genre;
                }
                // Falls back to the title when the artist or genre is missing or empty.
                if(artist == null || artist.isEmpty())
                    artist = item.mediaData.title;

                holder.mTextLine1.setText(artist);
                if (isSelectMode) {
                    GroupItem groupItem;
                    // Group mode looks the item up in this section's own list. Flat mode asks the
                    // section adapter with the same position.
                    if(isGroup) {
                        groupItem = listItems.get(position);
                    }
                    else {
                        groupItem = (GroupItem) listWithSectionAdapter.getItem(position);
                    }
                    if (sectionListViewSelectableManager.isSelected(groupItem)) {
                        holder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.tableview_selectmode_selected));
                    } else {
                        holder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.tableview_selectmode_unselected));
                    }
                } else {
                    holder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.leftdrawer_setting_arrow));
                }

            } else if (showType == MediaNode.ShowType.Album) {

                ViewHolder holder;

                if (convertView == null || convertView.getTag() == null) {
                    holder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.fragment_listview_album, parent, false);
                    holder.mImageView = (ImageView) convertView.findViewById(R.id.imgThumbnail);
                    holder.mTextLine1 = (TextView) convertView.findViewById(R.id.txtLine1);
                    holder.mTextLine2 = (TextView) convertView.findViewById(R.id.txtLine2);
                    holder.mTextLine3 = (TextView) convertView.findViewById(R.id.txtLine3);
                    holder.imgArrowIcon = (ImageView) convertView.findViewById(R.id.videoIcon);
                    holder.mImageView.setImageResource(0);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // How the thumbnail is loaded depends on the root source type.
                listItems.get(position).node.setThumbnail(holder.mImageView, mRootSourceType);
                String title = item.mediaData.album;
                if(title == null || title.isEmpty())
                    title = item.mediaData.title;
                holder.mTextLine1.setText(title);
                if (item.mediaData.artist != null && !item.mediaData.artist.isEmpty()) {
                    holder.mTextLine2.setVisibility(View.VISIBLE);
                    holder.mTextLine2.setText(item.mediaData.artist);
                } else {
                    holder.mTextLine2.setVisibility(View.GONE);
                }

                // A song count is shown only for items that are neither media-home nor third-party
                // server items.
                if (!item.isMediahome() && !item.isThirdPartyMediaServer()) {
                    int count = item.mediaData.count;
                    String numberOfSong = getResources().getString(R.string.number_songs);
                    String selectedStr = numberOfSong.replace("[NUMBER]", "" + count);
                    holder.mTextLine3.setText(selectedStr);
                } else{
                    holder.mTextLine3.setVisibility(View.GONE);
                }
                if (isSelectMode) {
                    GroupItem groupItem;
                    if(isGroup) {
                        groupItem = listItems.get(position);
                    }
                    else {
                        groupItem = (GroupItem) listWithSectionAdapter.getItem(position);
                    }
                    if (sectionListViewSelectableManager.isSelected(groupItem)) {
                        holder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.tableview_selectmode_selected));
                    } else {
                        holder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.tableview_selectmode_unselected));
                    }
                } else {
                    holder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.leftdrawer_setting_arrow));
                }

            } else if (showType == MediaNode.ShowType.Folder || showType == MediaNode.ShowType.PersonGroup) {

                ViewHolder holder;

                // Folder rows need a holder built from the folder layout; any other recycled row
                // is replaced with a new folder row.
                if (convertView == null || convertView.getTag() == null || !((ViewHolder)convertView.getTag()).isFolder) {
                    holder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.fragment_listview_folder, parent, false);
                    holder.mImageView = (ImageView) convertView.findViewById(R.id.imgThumbnail);
                    // Movie and TV folder thumbnails fit inside the frame instead of being
                    // cropped.
                    if (mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Movie || mRootSourceType ==
                            MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_TV) {
                        holder.mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                    holder.mTextLine1 = (TextView) convertView.findViewById(R.id.txtTitle);
                    holder.imgArrowIcon = (ImageView) convertView.findViewById(R.id.arrowIcon);
                    holder.mImageView.setImageResource(0);
                    holder.isFolder = true;
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.imgArrowIcon.setVisibility(View.VISIBLE);
                if (showType == MediaNode.ShowType.Folder) {
                    holder.mImageView.setImageResource(R.drawable.tableview_folder);
                } else if (showType == MediaNode.ShowType.PersonGroup) {
                    holder.mImageView.setImageResource(R.drawable.tableview_groups);
                }
                holder.mTextLine1.setText(item.mediaData.title);
                // Only Folder rows in folder browsing show a selection mark; other folder and
                // group rows leave the arrow icon as it is.
                if (showType == MediaNode.ShowType.Folder && node.isBrowser4Folder()) {
                    if (isSelectMode) {
                        GroupItem groupItem;
                        if(isGroup) {
                            groupItem = listItems.get(position);
                        }
                        else {
                            groupItem = (GroupItem) listWithSectionAdapter.getItem(position);
                        }
                        if (sectionListViewSelectableManager.isSelected(groupItem)) {
                            holder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.tableview_selectmode_selected));
                        } else {
                            holder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.tableview_selectmode_unselected));
                        }
                    } else {
                        holder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.leftdrawer_setting_arrow));
                    }
                }
            } else {

                ViewHolder holder;

                // A recycled folder row is replaced, because the media layout has different child
                // views.
                if (convertView == null || convertView.getTag() == null || ((ViewHolder)convertView.getTag()).isFolder) {
                    holder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.fragment_listview_media, parent, false);
                    holder.mImageView = (ImageView) convertView.findViewById(R.id.imgThumbnail);
                    holder.mTextLine1 = (TextView) convertView.findViewById(R.id.txtLine1);
                    holder.mTextLine2 = (TextView) convertView.findViewById(R.id.txtLine2);
                    holder.imgCheckBox = (ImageView) convertView.findViewById(R.id.imgCheckBox);
                    holder.mImageView.setImageResource(0);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // In select mode the check box shows the selection state; outside select mode it
                // is hidden.
                if (isSelectMode) {
                    holder.imgCheckBox.setVisibility(View.VISIBLE);
                    if(isGroup) {
                        GroupItem groupItem = listItems.get(position);
                        if (sectionListViewSelectableManager.isSelected(groupItem)) {
                            holder.imgCheckBox.setBackgroundResource(R.drawable.tableview_selectmode_selected);
                        } else {
                            holder.imgCheckBox.setBackgroundResource(R.drawable.tableview_selectmode_unselected);
                        }
                    } else {
                        GroupItem groupItem = (GroupItem) listWithSectionAdapter.getItem(position);
                        if (sectionListViewSelectableManager.isSelected(groupItem)) {
                            holder.imgCheckBox.setBackgroundResource(R.drawable.tableview_selectmode_selected);
                        } else {
                            holder.imgCheckBox.setBackgroundResource(R.drawable.tableview_selectmode_unselected);
                        }
                    }
                } else {
                    holder.imgCheckBox.setVisibility(View.GONE);
                }
                // Movie and TV thumbnails are scaled to fit inside; all others are center-cropped.
                // The scale type is set on every bind because rows are recycled.
                if (mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Movie || mRootSourceType ==
                        MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_TV) {
                    holder.mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                } else{
                    holder.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                item.setThumbnail(holder.mImageView, mRootSourceType);
                holder.mTextLine1.setText(item.mediaData.title);

                // The second line shows the artist, except for media-home, third-party and
                // Media-type items, where it is hidden.
                if(item.isMediahome() || showType == MediaNode.ShowType.Media || item.isThirdPartyMediaServer()) {
                    holder.mTextLine2.setVisibility(View.GONE);
                } else {
                    holder.mTextLine2.setText(item.mediaData.artist);
                }
            }

            return convertView;
        }
    }

    /**
     * Keeps the selection as an ordered list compared by reference, so lookups must use the same
     * GroupItem instance. add does not check for duplicates; toggle removes one occurrence or adds
     * the item.
     */
    private class SectionListViewSelectableManager {
        private List<GroupItem> selectedItems = new ArrayList<GroupItem>();

        public boolean isSelected(GroupItem item) {
            boolean selected = false;

            for (GroupItem it : selectedItems) {
                if (it == item) {
                    selected = true;
                    break;
                }
            }
            return selected;
        }

        public void add(GroupItem item) {
            selectedItems.add(item);
        }

        /**
         * Iteration stops right after the removal, so the loop never continues over the list it
         * has just changed.
         */
        public void toggle(GroupItem item) {
            boolean found = false;
            for (GroupItem it : selectedItems) {
                if (it == item) {
                    found = true;
                    selectedItems.remove(it);
                    break;
                }
            }
            if (!found) selectedItems.add(item);
        }

        public void clear() {
            selectedItems.clear();
        }

        public int selectedCount() {
            return selectedItems.size();
        }

        /**
         * Returns the live list. PlayListMakerTask iterates it on a background thread while the
         * action mode has already finished.
         */
        public List<GroupItem> getSelectedItems(){
            return selectedItems;
        }
    }

    /**
     * Collects the media behind the selected items off the main thread while a modal progress
     * dialog is shown, then passes the list to the callback on the main thread. The fragment is
     * held weakly, so a fragment that is gone yields an empty list.
     */
    private static class PlayListMakerTask extends AsyncTask<String, Integer, ArrayList<MediaNode>>{

        public static abstract class LoaderCallback {
            public abstract void onLoaded(ArrayList<MediaNode> nodes);
        }

        private WeakReference<ListViewFragment> fragmentWeakReference;
        private ProgressDialog mProgressDialog;
        private LoaderCallback callback;

        /**
         * Filled by doInBackground and by the load callbacks it starts, then returned as the task
         * result.
         */
        ArrayList<MediaNode> mPlaylist = new ArrayList<>();

        public PlayListMakerTask(ListViewFragment fragment, LoaderCallback callback) {
            fragmentWeakReference = new WeakReference<>(fragment);
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            // Shows an indeterminate dialog that cannot be cancelled, and only while the fragment
            // can still be reached.
            if(mProgressDialog == null || !mProgressDialog.isShowing()) {
                ListViewFragment fragment = fragmentWeakReference.get();
                if (fragment != null) {
                    mProgressDialog = ProgressDialog.show(fragment.getActivity(), "", "Please wait...", true, false);
                }
            }
        }

        @Override
        protected ArrayList<MediaNode> doInBackground(String... strings) {

            ListViewFragment fragment = fragmentWeakReference.get();
            if (fragment != null && fragment.getSectionListViewSelectableManager() != null) {
                List<GroupItem> items = fragment.getSectionListViewSelectableManager().getSelectedItems();

                // The current node's show type, not each item's, decides how items expand. Under
                // Artist, Album and Genre each item adds its loaded children; otherwise each item
                // is walked depth-first.
                MediaNode.ShowType showType = fragment.getCurrentNode().getShowType();
                for (final GroupItem groupItem : items) {
                    if (groupItem.node == null)
                        continue;
                    if (showType == MediaNode.ShowType.Artist || showType == MediaNode.ShowType.Album || showType == MediaNode.ShowType.Genre) {
                        // The children are read inside the load callback. Because load runs its
                        // callback before returning off the main thread, each item's tracks are
                        // added before the next item starts.
                        groupItem.node.load(new MediaNode.LoadedCallback() {
                            @Override
                            public void onLoaded(MediaNode item) {
                                for (MediaNode innerNode : groupItem.node.children) {
                                    if(innerNode == null) {
                                        continue;
                                    }
                                    mPlaylist.add(innerNode);
                                }
                            }
                        });
                    } else {
                        traverseMediaNode(groupItem.node);
                    }
                }
            }
            return mPlaylist;
        }

        /**
         * Depth-first walk that adds files in child order and skips null nodes; a container not
         * opened yet is loaded first (off the main thread, load returns once it has run).
         */
        private void traverseMediaNode(MediaNode node) {
            if (node == null)
                return;
            if (node.isContainer()) {
                node.load(new MediaNode.LoadedCallback() {
                    @Override
                    public void onLoaded(MediaNode item) {
                    }
                });
                // The walk reads node.children right after load, which is why the load callback
                // can be empty.
                for (MediaNode node1 : node.children) {
                    traverseMediaNode(node1);
                }
            } else {
                mPlaylist.add(node);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<MediaNode> mediaNodes) {
            super.onPostExecute(mediaNodes);
            // A failing dismiss is printed, and the callback still runs.
            if(mProgressDialog != null) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(callback != null) {
                callback.onLoaded(mediaNodes);
            }
        }
    }

    /**
     * One list row. node is the media node it shows and is null only in the getGroupItems
     * placeholder. Every row built in this class has GroupId 0.
     */
    protected static class GroupItem {
        public String GroupName;
        public MediaNode node;
        public int GroupId;
    }
}
