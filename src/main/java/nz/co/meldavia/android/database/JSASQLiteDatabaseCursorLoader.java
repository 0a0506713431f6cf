/*
 * AsyncTaskLoader that runs a raw SQL query against a supplied SQLiteDatabase in the background,
 * following the framework CursorLoader pattern. The result is cached in mCursor, redelivered on
 * start, and reloaded when the content observer reports a change. Replaced, cancelled and reset
 * cursors are handed to closeCursorOnNewThread instead of being closed inline. The nested
 * CloneableCursorLoader wraps each result in a proxy that remembers its query.
 */
package nz.co.meldavia.android.database;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;

import nz.co.meldavia.android.util.JSADatabaseUtil;

public class JSASQLiteDatabaseCursorLoader extends AsyncTaskLoader<Cursor> {

    /**
     * Complete raw SQL statement; when null, loadInBackground returns null.
     */
    protected String mSelection;

    protected String[] mSelectionArgs;

    /**
     * Needed whenever mSelection is non-null; the one-argument constructor leaves it null and
     * there is no setter.
     */
    protected SQLiteDatabase mDatabase;

    protected Cursor mCursor;

    /**
     * ForceLoadContentObserver calls onContentChanged, which reloads while started or marks the
     * change for takeContentChanged otherwise.
     */
    final ForceLoadContentObserver mObserver;

    public JSASQLiteDatabaseCursorLoader(Context context) {

        super(context);
        mObserver = new ForceLoadContentObserver();
    }

    public JSASQLiteDatabaseCursorLoader(Context context, String selection, String[] selectionArgs,
                                         SQLiteDatabase database) {

        super(context);
        mObserver = new ForceLoadContentObserver();
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mDatabase = database;
    }

    @Override
    public Cursor loadInBackground() {

        Cursor cursor = mSelection != null ? mDatabase.rawQuery(mSelection, mSelectionArgs) : null;

        if (cursor != null) {
            cursor.getCount(); // Force query
            // The same observer is registered on each new cursor, so a change notification from it
            // triggers a reload.
            registerContentObserver(cursor, mObserver);
        }

        return cursor;
    }

    void registerContentObserver(Cursor cursor, ContentObserver observer) {

        cursor.registerContentObserver(mObserver);
    }

    @Override
    public void deliverResult(Cursor cursor) {

        if (isReset()) {
            // An async query came in while the loader is reset.  We
            // don't need the result.
            if (cursor != null) {
                cursor.close();
            }

            return;
        }

        // Swapped before delivery so the old cursor is only released after clients have the new
        // one.
        Cursor oldCursor = mCursor;
        mCursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // Skipped when the same cursor is redelivered, as onStartLoading does, so the cached
        // result stays open.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            JSADatabaseUtil.closeCursorOnNewThread(oldCursor);
        }
    }

    @Override
    protected void onStartLoading() {

        if (mCursor != null) {
            deliverResult(mCursor);
        }
        // On first start mCursor is null, so nothing is delivered and a load is forced; later
        // starts reload only if content changed while stopped.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {

        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {

        // A load finishing after cancelLoad arrives here instead of deliverResult, so its cursor
        // must be released.
        if (cursor != null && !cursor.isClosed()) {
            JSADatabaseUtil.closeCursorOnNewThread(cursor);
        }
    }

    @Override
    protected void onReset() {

        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // Releases the cached cursor so a reset loader holds nothing open.
        if (mCursor != null && !mCursor.isClosed()) {
            JSADatabaseUtil.closeCursorOnNewThread(mCursor);
        }
        mCursor = null;
    }

    public String getSelection() {

        return mSelection;
    }

    /**
     * Takes effect on the next load; it does not start one.
     */
    public void setSelection(String selection) {

        mSelection = selection;
    }

    public String[] getSelectionArgs() {

        return mSelectionArgs;
    }

    public void setSelectionArgs(String[] selectionArgs) {

        mSelectionArgs = selectionArgs;
    }

    public static class CloneableCursorLoader extends JSASQLiteDatabaseCursorLoader {

        public CloneableCursorLoader(Context context) {

            super(context);
        }

        public CloneableCursorLoader(Context context, String selection, String[] selectionArgs,
                                     SQLiteDatabase database) {

            super(context, selection, selectionArgs, database);
        }

        @Override
        public JSACursorProxy.CloneableCursorProxy loadInBackground() {

            Cursor cursor = super.loadInBackground();

            // Only non-null results are wrapped, with the selection and arguments current at the
            // time of this load.
            return (cursor != null ? new JSACursorProxy.CloneableCursorProxy(cursor, mSelection, mSelectionArgs) :
                    null);
        }
    }
}
