package nz.co.meldavia.android.database;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DataSetObserver;
import android.support.annotation.NonNull;

/**
 * A subset window into an existing cursor.
 * The subset is inclusive of the start row and exclusive of the end row.
 */
public class JSASubsetCursor extends CursorWrapper {
    /**
     * Offset of row 0 of this subset within the wrapped cursor.
     */
    private final int mStart;
    /**
     * Number of rows in the subset; valid positions are 0 to mCount - 1.
     */
    private final int mCount;

    /**
     * Create a new cursor from a subset of an existing cursor.
     *
     * @param cursor the cursor to wrap (note: this should be isolated from external changes)
     * @param start  the start index. the subset is in-clusive of this index.
     * @param end    the end index. the subset is exclusive of this index.
     */
    public JSASubsetCursor(@NonNull final Cursor cursor, final int start, final int end) {
        // Checks allow start == end == count, giving an empty subset. For example, a 10-row cursor
        // with start 3 and end 7 gives rows 3 to 6, so count is 4.
        super(cursor);
        final int max = cursor.getCount();
        if (start > end) {
            throw new IllegalArgumentException("start cannot be larger than end: "
                    + start + " " + end);
        }
        if (start < 0) {
            throw new IndexOutOfBoundsException("invalid start index: " + start);
        }
        if (start > max) {
            throw new IndexOutOfBoundsException("invalid start index: "
                    + start + " for count: " + max);
        }
        if (end > max) {
            throw new IndexOutOfBoundsException("invalid end index: "
                    + end + " for count: " + max);
        }
        mStart = start;
        // Start the subset before its first row.
        cursor.moveToPosition(start - 1);
        // The wrapped cursor's count is read only once here, so the subset does not follow later
        // changes to the wrapped cursor.
        mCount = end - start;
    }

    @Override
    public boolean move(int offset) {
        // All relative moves go through moveToPosition() so that the subset bounds are checked in
        // one place.
        return moveToPosition(getPosition() + offset);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(getPosition() + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(getPosition() - 1);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        // On an empty subset this asks for position -1 and so returns false.
        return moveToPosition(mCount - 1);
    }

    @Override
    public boolean moveToPosition(int position) {
        //allow moving to before the first and after the last row
        if (position > mCount || position < -1) {
            return false;
        }
        // rows outside the subset are never reported as valid
        return super.moveToPosition(mStart + position) && position >= 0 && position < mCount;
    }

    @Override
    public boolean isFirst() {
        return getPosition() == 0 && getCount() != 0;
    }

    @Override
    public boolean isLast() {
        int count = getCount();
        return getPosition() == (count - 1) && count != 0;
    }

    @Override
    public boolean isBeforeFirst() {
        // An empty subset is treated as both before-first and after-last, whatever position the
        // wrapped cursor holds.
        if (getCount() == 0) {
            return true;
        }
        return getPosition() == -1;
    }

    @Override
    public boolean isAfterLast() {
        if (getCount() == 0) {
            return true;
        }
        return getPosition() == getCount();
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public int getPosition() {
        // Converts the wrapped position to a subset position; for example, with mStart 3 a wrapped
        // position of 5 reads as 2.
        return super.getPosition() - mStart;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // IllegalStateException from the wrapped cursor, for example on a duplicate registration
        // or on unregistering an unknown observer, is swallowed so that callers sharing the
        // wrapped cursor do not fail.
        try {
            super.registerDataSetObserver(observer);
        } catch (IllegalStateException ignored) {
            // registration failures are ignored
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        try {
            super.unregisterDataSetObserver(observer);
        } catch (IllegalStateException ignored) {
            // registration failures are ignored
        }
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        try {
            super.registerContentObserver(observer);
        } catch (IllegalStateException ignored) {
            // registration failures are ignored
        }
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        try {
            super.unregisterContentObserver(observer);
        } catch (IllegalStateException ignored) {
            // registration failures are ignored
        }
    }

    @Override
    @Deprecated
    public boolean requery() {
        // requerying is not supported on a subset
        throw new IllegalStateException(getClass().getSimpleName()
                + " can never be requested to requery");
    }
}
