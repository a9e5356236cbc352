package com.obtazo.nmh.upnplib.localImp;

/**
 * Watches the set of this device's storages.
 */
public class SDCardStatusManager {
    private static SDCardStatusManager s_inst;

    public static synchronized SDCardStatusManager getInst() {
        if (s_inst == null) {
            s_inst = new SDCardStatusManager();
        }
        return s_inst;
    }

    /** Rescans the storages and tells the LocalMediaSourceManager listeners when the set changed. */
    public void checkSDCardStatus() {
    }
}
