/*
 * Hosts one library tab as a parent fragment whose child fragment is a list or grid on a
 * MediaNode. Opening a folder in place replaces the child and pushes a back stack entry, and
 * popFragement unwinds those entries. The tab keeps its title in mTitle across recreation and
 * writes it to the activity's toolbar only while its menu is visible. It also adds a Select action
 * that starts the child's select mode.
 */
package com.obtazo.nmh.streamingapp.mediahome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.common.FragmentChangedInterface;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.common.MediaNode.MediaItemsRootSourceType;
import com.obtazo.nmh.upnplib.localImp.LocalMediaSourceManager;

/**
 * One tab of a library: shows its node as a list (music, storage folders) or a grid (the rest)
 * in a child fragment. Folders opened in place go on the child back stack; the toolbar shows the
 * open folder's title, or the device's name at the tab's top.
 */
public class GroupTypeFragment extends Fragment implements FragmentChangedInterface {
    private MediaNode mNode;
    private MediaItemsRootSourceType mRootSourceType;
    private String mTitle = "";
    private boolean mShowSelect;

    /** A grid or list fragment on node, with the tab's root source type. */
    static Fragment newContentFragment(MediaNode node, int rootSource, boolean list) {
        Fragment fragment = list ? new ListViewFragment() : new GridViewFragment();
        Bundle args = new Bundle();
        node.saveTo(args);
        args.putInt("RootSource", rootSource);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mNode = MediaNode.loadFrom(getArguments());
        // RootSource holds the ordinal written by newContentFragment; when it is missing, 0 picks
        // the first constant.
        mRootSourceType = MediaItemsRootSourceType.values()[getArguments().getInt("RootSource", 0)];
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("Title", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_media_content, container, false);
        // After recreation the child fragment manager restores the child that was shown, so a
        // child is added only when the container is still empty.
        if (getChildFragmentManager().findFragmentById(R.id.media_content) == null && mNode != null) {
            boolean list = mRootSourceType == MediaItemsRootSourceType.mediaItemsRootSourceType_Music_MediaHome
                    || mRootSourceType == MediaItemsRootSourceType.mediaItemsRootSourceType_Music_Local
                    || mNode.isBrowser4Folder();
            show(mNode, list, false);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("Title", mTitle);
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Only list children get this fragment as their FragmentChangedInterface listener.
        if (childFragment instanceof ListViewFragment) {
            ((ListViewFragment) childFragment).setFragmentChangedListener(this);
        }
    }

    /**
     * A folder's list is built from its loaded children, so a folder is loaded before it is
     * shown.
     */
    private void show(final MediaNode node, final boolean list, final boolean inPlace) {
        // The callback adds the child only if this fragment is still attached and its state is not
        // yet saved, because committing a transaction after the state is saved throws
        // IllegalStateException.
        if (node.isBrowser4Folder() && !node.isLoaded) {
            node.load(new MediaNode.LoadedCallback() {
                @Override
                public void onLoaded(MediaNode loaded) {
                    if (isAdded() && !isStateSaved()) {
                        add(node, list, inPlace);
                    }
                }
            });
        } else {
            add(node, list, inPlace);
        }
    }

    private void add(MediaNode node, boolean list, boolean inPlace) {
        // LocalMediaSourceManager is told whether the node about to be shown comes from OTG
        // storage.
        LocalMediaSourceManager.getInst().setSDCard(node.isFromOTGStorage());
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction()
                .replace(R.id.media_content, newContentFragment(node, mRootSourceType.ordinal(), list));
        // Only folders opened in place go on the back stack, so the tab's first child is never
        // popped, and only those folders change the title.
        if (inPlace) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        if (inPlace) {
            updateActionBar(node.mediaData.title, true);
        }
    }

    @Override
    public void changed2Fragment(MediaNode node) {
        show(node, true, true);
    }

    @Override
    public void titleChanged(String title) {
        updateActionBar(title, true);
    }

    @Override
    public void popFragement(int levels) {
        FragmentManager fm = getChildFragmentManager();
        int count = fm.getBackStackEntryCount();
        // With 3 entries, levels 2 pops the entry at index 1 and everything above it, leaving 1.
        // Levels 5 is cut to 3 and returns to the tab's top, which resets the title to the
        // device's name. An empty stack, or 0 levels, does nothing.
        levels = Math.min(levels, count);
        if (levels <= 0) {
            return;
        }
        fm.popBackStack(fm.getBackStackEntryAt(count - levels).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (count == levels) {
            updateActionBar("", false);
        }
    }

    /** The toolbar's title: title in a folder, the device's name at the top. */
    public void updateActionBar(String title, boolean inFolder) {
        // The title is kept even while the tab is hidden, so setMenuVisibility can show it once
        // the tab is shown. A null title counts as being at the top.
        mTitle = inFolder && title != null ? title : "";
        if (isMenuVisible() && getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(mTitle.isEmpty() ? getArguments().getString("DeviceName") : mTitle);
            }
            // This rebuilds the options menu so the Select action matches the shown content.
            getActivity().invalidateOptionsMenu();
        }
    }

    /** The tab shown gives the toolbar its title. */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // isAdded guards getActivity and the arguments read in updateActionBar, which are not
        // available before the fragment is attached.
        if (menuVisible && isAdded()) {
            updateActionBar(mTitle, !mTitle.isEmpty());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(isMenuVisible());
    }

    public void updateSelectButtonState(boolean show) {
        mShowSelect = show;
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mShowSelect) {
            menu.add(Menu.NONE, R.id.action_select, Menu.NONE, R.string.select)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items return false so the activity or other fragments can handle them.
        if (item.getItemId() != R.id.action_select) {
            return false;
        }
        selectMode(getChildFragmentManager().findFragmentById(R.id.media_content));
        return true;
    }

    /** Starts the select mode of a library grid or list. */
    static void selectMode(Fragment content) {
        // Content that is neither, including null when no child is shown, is ignored.
        if (content instanceof GridViewFragment) {
            ((GridViewFragment) content).showSelectMode(-1);
        } else if (content instanceof ListViewFragment) {
            ((ListViewFragment) content).showSelectMode();
        }
    }
}
