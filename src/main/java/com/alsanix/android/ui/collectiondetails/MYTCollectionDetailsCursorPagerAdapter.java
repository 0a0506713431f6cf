package com.alsanix.android.ui.collectiondetails;

import android.database.Cursor;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.ui.MYTCollectionDetailsPagerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * One MYTCollectionDetailsFragment page per row of the pager activity's cursor. Each page starts
 * from the item built out of its row (id, name, description, position and one gallery image).
 * The cursor belongs to the loader, which closes it, so it is never closed here.
 */
public class MYTCollectionDetailsCursorPagerAdapter extends FragmentStatePagerAdapter {

    @Nullable
    private Cursor mCursor;

    public MYTCollectionDetailsCursorPagerAdapter(FragmentManager fragmentManager, @Nullable Cursor cursor) {
        super(fragmentManager);
        mCursor = cursor;
    }

    /**
     * Replaces the cursor, or clears it with null, and rebuilds the pages.
     */
    public void swapCursor(@Nullable Cursor cursor) {
        // The same cursor means no rebuild, so the existing pages keep their state.
        if (cursor == mCursor) {
            return;
        }
        mCursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A closed cursor counts as empty, so the pager shows no pages instead of reading it.
        return mCursor == null || mCursor.isClosed() ? 0 : mCursor.getCount();
    }

    @Override
    public Fragment getItem(int position) {
        // This is only called for positions below getCount, so the cursor is set and open. It is
        // moved to the row that buildItem then reads.
        mCursor.moveToPosition(position);
        return MYTCollectionDetailsFragment.newInstance(buildItem(mCursor));
    }

    /**
     * Pages are rebuilt after every swap, since the same position can hold another row.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    private static MYTDbCollectionItem buildItem(Cursor cursor) {
        MYTDbCollectionItem item = new MYTDbCollectionItem();
        // getInt reads a NULL id as 0, not null.
        item.setId(cursor.getInt(cursor.getColumnIndex(MYTDbCollectionItem.ID_COLUMN)));
        item.setName(getString(cursor, MYTDbCollectionItem.NAME_COLUMN));
        item.setDescription(getString(cursor, MYTDbCollectionItem.DESCRIPTION_COLUMN));
        item.setLatitude(getDouble(cursor, MYTDbCollectionItem.LATITUDE_COLUMN));
        item.setLongitude(getDouble(cursor, MYTDbCollectionItem.LONGITUDE_COLUMN));

        // The LEFT OUTER JOIN gives a null media id for an item without media.
        List<MYTDbMediaObject> mediaObjects = new ArrayList<>();
        // An item here gets zero or one image. The fragment's reload by id brings the rest.
        int mediaIdIndex = cursor.getColumnIndex(MYTCollectionDetailsPagerActivity.MyLoader.MEDIA_ID);
        if (!cursor.isNull(mediaIdIndex)) {
            MYTDbMediaObject mediaObject = new MYTDbMediaObject();
            mediaObject.setId(cursor.getInt(mediaIdIndex));
            mediaObject.setGalleryBrowseUrl(getString(cursor, MYTDbMediaObject.GALLERY_BROWSE_URL_COLUMN));
            mediaObject.setGalleryBrowseHeight(getInteger(cursor, MYTDbMediaObject.GALLERY_BROWSE_HEIGHT_COLUMN));
            mediaObject.setGalleryBrowseWidth(getInteger(cursor, MYTDbMediaObject.GALLERY_BROWSE_WIDTH_COLUMN));
            mediaObjects.add(mediaObject);
        }
        item.setMediaObjects(mediaObjects);
        return item;
    }

    private static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    @Nullable
    private static Double getDouble(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // NULL stays null rather than the 0 that getDouble gives, so a missing coordinate is never
        // read as 0,0.
        return cursor.isNull(index) ? null : cursor.getDouble(index);
    }

    @Nullable
    private static Integer getInteger(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }
}
