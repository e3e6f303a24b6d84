/*
 * Serves files as content URIs under one fixed authority so other apps can read shared videos, and
 * wraps every query result in LegacyCompatCursorWrapper before returning it.
 */
package com.evtezo.luaplayer.videoUtil;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.commonsware.cwac.provider.LegacyCompatCursorWrapper;

import java.io.File;

/**
 * Used for video sharing with other applications
 *
 */
public class VideoPlayerProvider extends FileProvider {

    public static Uri getShareUri(Context context, File file) {
        // getUriForFile throws IllegalArgumentException for a file outside the provider's
        // configured paths, which is why callers catch it.
        return getUriForFile(context, "com.evtezo.luaplayer.provider", file);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        return new LegacyCompatCursorWrapper(cursor);
    }
}
