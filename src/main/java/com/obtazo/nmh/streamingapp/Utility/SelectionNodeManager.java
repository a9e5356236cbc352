/*
 * Holds one shared copy of a playlist, which a library screen sets and the preview then reads by
 * index or position.
 */
package com.obtazo.nmh.streamingapp.Utility;

import com.obtazo.nmh.streamingapp.common.MediaNode;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlist handed from a library screen to the preview.
 */
public class SelectionNodeManager {
    private static final SelectionNodeManager s_instance = new SelectionNodeManager();
    private List<MediaNode> mPlayList = new ArrayList<MediaNode>();

    public static SelectionNodeManager getInstance() {
        return s_instance;
    }

    public void setPlayList(List<MediaNode> playList) {
        // Copies the list, so later changes to the caller's list don't reach the preview.
        mPlayList = new ArrayList<MediaNode>(playList);
    }

    public MediaNode get(int index) {
        return mPlayList.get(index);
    }

    public int indexOf(MediaNode node) {
        // MediaNode keeps Object's equals, so this finds only the same instance and otherwise
        // gives -1.
        return mPlayList.indexOf(node);
    }

    public int size() {
        return mPlayList.size();
    }
}
