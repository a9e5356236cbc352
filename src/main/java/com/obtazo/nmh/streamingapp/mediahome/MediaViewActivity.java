/*
 * Shows one MediaNode in a single list or grid child built by
 * GroupTypeFragment.newContentFragment. The node's title goes on the toolbar, and showSelectButton
 * turns on a Select action.
 */
package com.obtazo.nmh.streamingapp.mediahome;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.common.DrawerLayoutActivity;
import com.obtazo.nmh.streamingapp.common.MediaNode;

/**
 * A container opened on its own screen: extras the node, RootSource (the tab's root source type)
 * and DisplayType (false: a list, else a grid). Back returns to where it was opened.
 */
public class MediaViewActivity extends DrawerLayoutActivity {
    private MediaNode node;
    private boolean mShowSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The node is read before super.onCreate, so it is already set for anything the base class
        // calls during that call.
        node = MediaNode.loadFrom(getIntent());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_media_content);
        // With no node in the intent the screen closes, and the nav item getters below then return
        // empty strings.
        if (node == null) {
            finish();
            return;
        }
        getSupportActionBar().setTitle(node.mediaData.title);
        // On recreation the fragment manager restores the child, so it is added only the first
        // time. A missing DisplayType means a grid.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.media_content,
                    GroupTypeFragment.newContentFragment(node, getIntent().getIntExtra("RootSource", 0),
                            !getIntent().getBooleanExtra("DisplayType", true))).commit();
        }
    }

    public void showSelectButton() {
        mShowSelect = true;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // mShowSelect is only ever set to true, so once the Select action is shown it stays for
        // the life of the activity.
        if (mShowSelect) {
            menu.add(Menu.NONE, R.id.action_select, Menu.NONE, R.string.select)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_select) {
            GroupTypeFragment.selectMode(getSupportFragmentManager().findFragmentById(R.id.media_content));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isShowBack() {
        return true;
    }

    @Override
    protected void onNavigationBack() {
        finish();
    }

    @Override
    protected String getSelfNavItemId() {
        return node != null ? node.deviceId : "";
    }

    @Override
    protected String getSelfNavItemName() {
        return node != null ? node.getDeviceName() : "";
    }
}
