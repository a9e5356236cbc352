/*
 * Maps a file to a MIME type by the text after the last dot of its name, looked up in the
 * platform's MimeTypeMap, with application/octet-stream whenever there is no usable extension or
 * no match.
 */
package com.obtazo.commonandroid;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

public class FileUtility {
    /** Not a media type: what an unknown or missing extension gives. */
    public static final String UNKNOWN_MIME_TYPE = "application/octet-stream";

    /**
     * The MIME type of a file by its extension.
     */
    public static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // No dot, or a dot as the last character (as in "notes."), gives the fallback without a
        // lookup.
        if (dot < 0 || dot == name.length() - 1) {
            return UNKNOWN_MIME_TYPE;
        }
        // Lower-cased with a fixed locale, so "Photo.JPG" looks up "jpg" whatever the device
        // language; "a.tar.gz" looks up "gz".
        String extension = name.substring(dot + 1).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : UNKNOWN_MIME_TYPE;
    }
}
