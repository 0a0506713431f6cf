/*
 * Cursor wrappers that keep their own typed reference to the wrapped cursor. Variants expose the
 * window of a wrapped SQLiteCursor, store the SQL and arguments so the query can be rerun against
 * a database into a new proxy, and hand close off to closeCursorOnNewThread.
 */
package nz.co.meldavia.android.database;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADatabaseUtil;

@SuppressLint("NewApi")
public class JSACursorProxy extends CursorWrapper {

    /**
     * Held here so getWrappedCursor is answered by this class instead of the framework method.
     */
    private final Cursor mCursor;

    public JSACursorProxy(Cursor cursor) {

        super(cursor);

        mCursor = cursor;
    }

    @Override
    @SuppressLint("NewApi")
    public Cursor getWrappedCursor() {

        return mCursor;
    }

    public static class SQLiteCursorProxy extends JSACursorProxy {

        public SQLiteCursorProxy(SQLiteCursor cursor) {

            super(cursor);
        }

        @Override
        public SQLiteCursor getWrappedCursor() {

            // The constructor accepts only an SQLiteCursor, so this cast holds.
            return (SQLiteCursor) super.getWrappedCursor();
        }

        public CursorWindow getWindow() {

            return getWrappedCursor().getWindow();
        }
    }

    public static class CloneableCursorProxy extends JSACursorProxy {

        /**
         * The complete raw SQL statement passed to rawQuery, not only a WHERE clause.
         */
        protected final String mSelection;
        protected final String[] mSelectionArgs;

        public CloneableCursorProxy(Cursor cursor, String selection, String[] selectionArgs) {

            super(cursor);

            mSelection = selection != null ? new String(selection) : null;
            // Copied so later changes to the caller's array do not alter a rerun.
            mSelectionArgs = selectionArgs != null ? JSAArrayUtil.clone(selectionArgs, String.class) : null;
        }

        public CloneableCursorProxy clone(SQLiteDatabase database) {

            // Runs a new query and leaves this proxy's cursor open; the returned proxy holds its
            // own copies of the SQL and arguments.
            Cursor cursor = database.rawQuery(mSelection, mSelectionArgs);
            if (cursor != null) {
                cursor.getCount(); // Force query
            }

            String selection = (mSelection != null ? new String(mSelection) : null);
            String[] selectionArgs = (mSelectionArgs != null ? JSAArrayUtil.clone(mSelectionArgs, String.class) : null);

            return new CloneableCursorProxy(cursor, selection, selectionArgs);
        }
    }

    public static class BackgroundCursorProxy extends JSACursorProxy {

        public BackgroundCursorProxy(Cursor cursor) {

            super(cursor);
        }

        @Override
        public void close() {

            Cursor cursor = getWrappedCursor();
            // Nested background proxies are unwrapped one level per call until a plain cursor is
            // reached, which is handed to closeCursorOnNewThread.
            if (cursor instanceof BackgroundCursorProxy) {
                ((BackgroundCursorProxy) cursor).close();
            } else {
                JSADatabaseUtil.closeCursorOnNewThread(cursor);
            }
        }
    }
}
