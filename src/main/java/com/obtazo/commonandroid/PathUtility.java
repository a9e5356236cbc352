/*
 * Resolves a Uri to a path string without opening the file: a file Uri answers from the Uri
 * itself, a content Uri through a one-column ContentResolver query.
 */
package com.obtazo.commonandroid;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class PathUtility {
    /**
     * The file path behind a Uri: a file Uri's path, or a content Uri's _data column; null when
     * there is none.
     */
    public static String getPath(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        // Any other scheme, and a Uri with no scheme at all, ends here with null.
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        String[] projection = new String[]{ MediaStore.MediaColumns.DATA };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            // Only the first row is read; an empty cursor or a provider without the _data column
            // (index -1) gives null.
            if (index > -1 && cursor.moveToFirst()) {
                return cursor.getString(index);
            }
            return null;
        } finally {
            // Closed in finally so the cursor is released on every return, the null ones included.
            cursor.close();
        }
    }
}
