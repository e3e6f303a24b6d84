package com.commonsware.cwac.provider;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Stand-in for the cursor wrapper of the cwac provider library, which no registry serves here: it passes the
 * provider's cursor through unchanged.
 */
public class LegacyCompatCursorWrapper extends CursorWrapper {

    /**
     * The library's wrapper adds legacy _DATA and MIME columns; this adds none.
     */
    public LegacyCompatCursorWrapper(Cursor cursor) {
        super(cursor);
    }
}
