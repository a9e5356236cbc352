/*
 * Shows the media sources as the app's main list. It uses the drawer's own adapter, so both lists
 * change together when sources come or go, and tapping a row opens that source's library.
 */
package com.obtazo.nmh.streamingapp;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obtazo.nmh.streamingapp.common.DrawerLayoutActivity;

/**
 * The main screen: the media sources to play from, as in the drawer.
 */
public class MainActivity extends DrawerLayoutActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run first: the base class's setContentView builds the drawer around this
        // layout and creates mNavAdapter, which is null before that.
        setContentView(R.layout.activity_main);
        ListView sources = findViewById(R.id.source_list);
        sources.setAdapter(mNavAdapter);
        sources.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openNavItem(mNavAdapter.getItem(position));
            }
        });
    }

    @Override
    protected String getSelfNavItemId() {
        return "Main";
    }

    @Override
    protected String getSelfNavItemName() {
        return getString(R.string.app_name);
    }
}
