/*
 * Finds the paths of removable storage and records the primary storage path when it is emulated
 * and not removable. A single instance is created eagerly; initWithContext must be called before
 * getExternalDirectory, because the lookup needs the context to reach StorageManager, and without
 * it an empty list is returned. On API 24 and later the paths come from StorageVolume entries; on
 * older releases they come from app external-files directories plus a scan of /storage or /mnt.
 * Each lookup registers every found path with RemovableStorageManager.
 */
package com.obtazo.nmh.streamingapp.Storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import androidx.core.os.EnvironmentCompat;

import com.obtazo.nmh.streamingapp.MainApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class LocalStorageManager {

    private static Logger Log4j = Logger.getLogger(LocalStorageManager.class);
    /**
     * Built when the class loads, so the constructor reads Environment before any context is set.
     */
    private static LocalStorageManager s_inst = new LocalStorageManager();
    public static LocalStorageManager getInst() {
        return s_inst;
    }

    private LocalStorageManager() {
        File sdcardFile = Environment.getExternalStorageDirectory();
        // When the primary storage is removable or not emulated, internalStoragePath stays null.
        if(Environment.isExternalStorageEmulated()
                && !Environment.isExternalStorageRemovable()) {
            internalStoragePath = sdcardFile.getAbsolutePath();
        }
    }

    private Context context = null;
    public void initWithContext(Context context) {
        this.context = context;
    }

    private String LOG_TAG = LocalStorageManager.class.getSimpleName();
    private List<RemovableStorageNode> aliveStorages = new ArrayList<RemovableStorageNode>();
    private String internalStoragePath;

    /**
     * Canonicalizes the parent first, so only a link at the last path component makes the
     * canonical and absolute files differ. Returns false if canonicalizing fails.
     */
    private boolean isSymlink(File file) {
        if (file.getParent() != null) {
            File dir = null;
            try {
                dir = file.getParentFile().getCanonicalFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            file = new File(dir, file.getName());
        }

        boolean ret = false;
        try {
            ret = !file.getCanonicalFile().equals(file.getAbsoluteFile());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private List<String> getExternalPathPri() {
        List<String> paths = new ArrayList<String>();
        StorageManager sm = null;
        try {
            // With no context set, the call throws, is caught here, and the method returns an
            // empty list.
            sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        } catch (Exception e) {
            Log4j.debug("getSystemService exception: " + e.getMessage());
            sm = null;
        }
        
        if(sm == null) {
            return paths;
        }

        if (Build.VERSION.SDK_INT>=24) {
            List<StorageVolume> volumes = sm.getStorageVolumes();
            if(volumes != null) {
                for (StorageVolume volume : volumes) {
                    try {
                        // Looked up by reflection; any failure for one volume is caught and only
                        // that volume is skipped.
                        Method getPath = volume.getClass().getMethod("getPath");
                        if(getPath == null) {
                            continue;
                        }
                        String path = (String)getPath.invoke(volume);
                        if(path != null) {
                            File file = new File(path);
                            if(file.exists() && file.canRead()) {
                                boolean isRemovable = false;
                                try {
                                    // Only readable volumes reported removable are kept; an
                                    // exception counts as not removable.
                                    isRemovable = Environment.isExternalStorageRemovable(file);
                                } catch (Exception e) {
                                    Log4j.debug("Environment.isExternalStorageRemovable exception: " + e.getMessage());
                                    isRemovable = false;
                                }
                                if (isRemovable) {
                                    paths.add(path);
                                }
                            }
                        }
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }
                }
            }

            for (String path: paths) {
                RemovableStorageManager.getInst().addRemovalbeNode(path);
            }

            return paths;
        }

        // Older releases: the directories come from MainApplication, not from the stored context.
        File[] files = MainApplication.getInstance().getExternalFilesDirs(null);
        if(files != null) {
            for (File file : files) {

                if(file != null) {
                    // Cuts the app-specific suffix to get the volume root, for example
                    // "/storage/XXXX/Android/data/pkg/files" becomes "/storage/XXXX".
                    String path = file.getPath().split("/Android")[0];
                    boolean isRemovable = false;
                    try {
                        isRemovable = Environment.isExternalStorageRemovable(file);
                    } catch (Exception e) {
                        Log4j.debug("Environment.isExternalStorageRemovable exception: " + e.getMessage());
                        isRemovable = false;
                    }
                    // The primary storage root and symlinked roots are never counted as removable.
                    if (path.equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath())
                            || isSymlink(new File (path))) {
                        isRemovable = false;
                    }
                    if (isRemovable && !paths.contains(path)) {
                        paths.add(path);
                    }
                }
            }
        }

        // Fallback scan: every mounted, readable, visible, non-symlink directory under /storage/
        // (or /mnt/ if it is absent) is added, except the primary storage, without any removable
        // check.
        File dir = new File("/storage/");
        if(!dir.exists()) {
            dir = new File("/mnt/");
        }
        if(dir.exists() ) {
            File[] mounts = dir.listFiles();
            if(mounts != null) {
                for (File mount : mounts) {
                    if (mount == null)
                        continue;
                    if(mount.getAbsolutePath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath()))
                        continue;
                    if (mount.exists() && !mount.isHidden() && mount.isDirectory()) {
                        if (mount.canRead() && !isSymlink(mount)) {
                            String state = EnvironmentCompat.getStorageState(mount);
                            if (Environment.MEDIA_MOUNTED.equals(state) && !paths.contains(mount.getAbsolutePath())) {
                                paths.add(mount.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }

        for (String path: paths) {
            RemovableStorageManager.getInst().addRemovalbeNode(path);
        }

        return paths;
    }

    public String getInternalDirectory() { return internalStoragePath; }
    /**
     * Each call rescans the storage instead of returning a cached list.
     */
    public List<String> getExternalDirectory() {
        return getExternalPathPri();
    }
}
