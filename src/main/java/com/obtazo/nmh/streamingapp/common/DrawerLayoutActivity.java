/*
 * Builds the frame of every drawer screen: the subclass layout goes inside a shared drawer layout.
 * The drawer lists the known media sources with the current screen's own row checked. A listener
 * registered for the activity's lifetime refreshes that list whenever sources come or go. The back
 * key closes an open drawer first, then defers to isShowBack and onNavigationBack before the
 * default handling.
 */
package com.obtazo.nmh.streamingapp.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtazo.nmh.streamingapp.DeviceChangedHandler.DeviceChangedListener;
import com.obtazo.nmh.streamingapp.DeviceChangedHandler.DevicesChangedHandler;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.localgallary.LocalGallaryActivity;
import com.obtazo.nmh.streamingapp.mediahome.MediaHomeActivity;
import com.obtazo.nmh.streaminglib.IBrowsing;
import com.obtazo.nmh.upnplib.localImp.LocalBrowsing;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen with the toolbar and the navigation drawer that lists the media sources. Subclasses
 * give their own content through setContentView, and mark their own source with
 * getSelfNavItemId/Name. The toolbar's navigation button goes back when isShowBack() says so,
 * and otherwise opens the drawer.
 */
public abstract class DrawerLayoutActivity extends AppCompatActivity {
    protected DrawerLayout mDrawerLayout;
    protected Toolbar mToolbar;
    protected ListView mNavList;
    protected ArrayAdapter<NavItem> mNavAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Called on any source change; it only refreshes the drawer, which does nothing until
     * setContentView has built it.
     */
    private final DeviceChangedListener mDeviceChangedListener = new DeviceChangedListener() {
        @Override
        public void deviceChangedTip(String deviceId) {
            onDeviceUpdate();
        }
    };

    /** One media source of the drawer. */
    public static class NavItem {
        public final String id;
        public final String name;

        public NavItem(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DevicesChangedHandler.getInst().registerListener(mDeviceChangedListener);
    }

    @Override
    protected void onDestroy() {
        // Unregistering here pairs with registering in onCreate, so the handler doesn't keep a
        // destroyed screen and refresh its views.
        DevicesChangedHandler.getInst().unRegisterListner(mDeviceChangedListener);
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every call rebuilds the whole frame and creates a new mNavAdapter; the protected view
        // fields stay null until the first call.
        super.setContentView(R.layout.activity_drawer);
        ViewGroup content = findViewById(R.id.content_frame);
        LayoutInflater.from(this).inflate(layoutResID, content, true);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // getSelfNavItemName is called here, so any subclass state it reads must be ready before
        // setContentView.
        getSupportActionBar().setTitle(getSelfNavItemName());
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.open_drawer, R.string.close_drawer);
        // The toggle calls this only while its drawer indicator is off, which onPrepareOptionsMenu
        // arranges exactly when isShowBack is true.
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowBack()) {
                    onNavigationBack();
                }
            }
        });
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Makes the indicator match whether the drawer is open right now.
        mDrawerToggle.syncState();

        mNavList = findViewById(R.id.nav_list);
        // The activated row layout marks the single checked row; NavItem.toString supplies the row
        // text.
        mNavAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, new ArrayList<NavItem>());
        mNavList.setAdapter(mNavAdapter);
        mNavList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mNavList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.closeDrawer(Gravity.START);
                NavItem item = mNavAdapter.getItem(position);
                // Choosing this screen's own source only closes the drawer.
                if (!item.id.equals(getSelfNavItemId())) {
                    openNavItem(item);
                }
            }
        });
        refreshNavItems();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Null until setContentView has run.
        if (mDrawerToggle != null) {
            boolean showBack = isShowBack();
            // Turning the drawer indicator off and the up arrow on sends toolbar taps to the
            // listener set in setContentView. A change of isShowBack shows only after the menu is
            // invalidated.
            mDrawerToggle.setDrawerIndicatorEnabled(!showBack);
            getSupportActionBar().setDisplayHomeAsUpEnabled(showBack);
            mDrawerToggle.syncState();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // The order is: an open drawer closes first, then the screen's own back step runs, and
        // only then the default back handling.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else if (isShowBack()) {
            onNavigationBack();
        } else {
            super.onBackPressed();
        }
    }

    /** The media sources now known, and this screen's own marked. */
    protected void refreshNavItems() {
        if (mNavAdapter == null) {
            return;
        }
        mNavAdapter.clear();
        mNavAdapter.addAll(getNavItems());
        // Positions shift as servers come or go, so the old checked position is cleared and the
        // screen's own row is found again by id.
        mNavList.clearChoices();
        for (int i = 0; i < mNavAdapter.getCount(); i++) {
            if (mNavAdapter.getItem(i).id.equals(getSelfNavItemId())) {
                mNavList.setItemChecked(i, true);
            }
        }
    }

    /**
     * Lists the servers in the control point's order, with this device last; for example, two
     * servers give three rows.
     */
    protected List<NavItem> getNavItems() {
        List<NavItem> items = new ArrayList<>();
        for (IBrowsing server : DeviceManager.getMediaHomeList()) {
            items.add(new NavItem(server.getId(), server.getName()));
        }
        items.add(new NavItem(LocalBrowsing.DEVICE_ID, LocalBrowsing.getInstance().getName()));
        return items;
    }

    /** Opens the library of the chosen source. */
    protected void openNavItem(NavItem item) {
        if (LocalBrowsing.DEVICE_ID.equals(item.id)) {
            startActivity(new Intent(this, LocalGallaryActivity.class));
        } else {
            // All servers open the same screen, which learns which server through the LastDeviceId
            // extra.
            startActivity(new Intent(this, MediaHomeActivity.class).putExtra("LastDeviceId", item.id));
        }
    }

    /** Called when media sources come or go. */
    protected void onDeviceUpdate() {
        refreshNavItems();
    }

    public void enableSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        // Only styles and enables the view; setting its refresh listener is left to the caller.
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
        swipeRefreshLayout.setEnabled(true);
    }

    /**
     * Defaults: no back mode, so the toolbar button opens the drawer and back behaves as usual.
     */
    protected boolean isShowBack() {
        return false;
    }

    protected void onNavigationBack() {
    }

    protected abstract String getSelfNavItemId();

    protected abstract String getSelfNavItemName();
}
