/*
 * Reads a string column by name and returns null when the cursor has no such column, rather than
 * passing index -1 on to getString.
 */
package rs.lib.android.util;

import android.database.Cursor;

public abstract class CursorUtil {
    public static final String getColumnString(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex == -1) {
            return null;
        }
        return cursor.getString(columnIndex);
    }
}
