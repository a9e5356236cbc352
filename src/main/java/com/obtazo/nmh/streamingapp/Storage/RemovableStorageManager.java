/*
 * Keeps one shared, insertion-ordered list of removable storage roots and skips any path already
 * added. Both methods lock the instance, so callers on different threads see a consistent list.
 */
package com.obtazo.nmh.streamingapp.Storage;

import java.util.ArrayList;
import java.util.List;

/**
 * The removable storage roots found so far, each once.
 */
public class RemovableStorageManager {
    private static final RemovableStorageManager s_inst = new RemovableStorageManager();

    public static RemovableStorageManager getInst() {
        return s_inst;
    }

    private final List<RemovableStorageNode> nodes = new ArrayList<>();

    private RemovableStorageManager() {
    }

    public synchronized void addRemovalbeNode(String path) {
        for (RemovableStorageNode node : nodes) {
            if (node.getPath().equals(path)) {
                return;
            }
        }
        nodes.add(new RemovableStorageNode(path));
    }

    public synchronized List<RemovableStorageNode> getRemovableNodes() {
        // Returns a copy, so callers can iterate it without holding the lock.
        return new ArrayList<>(nodes);
    }
}
