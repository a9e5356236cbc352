package com.obtazo.nmh.streamingapp.Utility;

/**
 * Values the screens share while the app runs.
 */
public class SPUtility {
    /** The store's formatted price of the Sonos item, once the store has answered. */
    public static String s_sonos_price = "";
}
