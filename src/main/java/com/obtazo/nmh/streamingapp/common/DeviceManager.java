/*
 * Looks up media sources by id over the control point's current device list plus this device. It
 * also sorts servers into MediaHome and third party by the model name they report.
 */
package com.obtazo.nmh.streamingapp.common;

import com.obtazo.nmh.streaminglib.IBrowsing;
import com.obtazo.nmh.upnplib.ControlPoint;
import com.obtazo.nmh.upnplib.localImp.LocalBrowsing;

import java.util.List;

/**
 * The media sources: the servers that the control point found, and this device.
 */
public class DeviceManager {
    /** The model name that the PC media server reports. */
    public static final String MEDIA_HOME_MODEL_NAME = "MediaHome";

    /** Every media server found on the network. */
    public static List<IBrowsing> getMediaHomeList() {
        return ControlPoint.getInstance().getDevices();
    }

    /** The source with this id (a server found, or this device), or null when it is gone. */
    public static IBrowsing getDevice(String deviceId) {
        // This device isn't in the control point's list, so its id is checked first.
        if (LocalBrowsing.DEVICE_ID.equals(deviceId)) {
            return LocalBrowsing.getInstance();
        }
        // Scans the current list in order; a server that has dropped off gives null.
        for (IBrowsing browsing : getMediaHomeList()) {
            if (browsing.getId().equals(deviceId)) {
                return browsing;
            }
        }
        return null;
    }

    public static boolean containsDevice(String deviceId) {
        return getDevice(deviceId) != null;
    }

    /** A server whose model name is not MediaHome's. */
    public static boolean isThirdPartyMediaServer(IBrowsing browsing) {
        // A null source or this device is never third party; a server that reports no model name
        // counts as third party.
        return browsing != null && !LocalBrowsing.DEVICE_ID.equals(browsing.getId())
                && !MEDIA_HOME_MODEL_NAME.equals(browsing.getModelName());
    }
}
