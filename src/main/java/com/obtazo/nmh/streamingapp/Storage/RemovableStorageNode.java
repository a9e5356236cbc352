/*
 * Holds one root path, fixed at construction; the manager compares it to skip repeated paths.
 */
package com.obtazo.nmh.streamingapp.Storage;

/**
 * A removable storage (SD card, USB): its root path.
 */
public class RemovableStorageNode {
    private final String path;

    public RemovableStorageNode(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
