/*
 * Tests a typed table helper on a Place class whose annotated fields cover an auto-incremented key
 * and text, int, Boolean, Date and enum columns, plus one column that only version 2 has. Each
 * test starts from openVersion1, which builds a version-1 helper, takes its Place table and opens
 * a writable database; inserts, updates, deletes and reads all go through that table and that
 * database. The upgrade test closes the version-1 helper and reopens the same places.db at version
 * 2, to check that the new column can be written and the old row is kept.
 */
package nz.co.meldavia.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The typed table helper: fields mapped to columns by annotation, stored and read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSATypedDbHelperTest {

    enum Kind { MUSEUM, PARK }

    static class Place {
        /**
         * Left null until insertItem, which fills it with the new row's id, as the first test
         * checks right after inserting.
         */
        @JSATypedDbBase.DatabaseColumn(isPrimaryKeyAutoIncremented = true)
        Integer id;
        @JSATypedDbBase.DatabaseColumn
        String name;
        @JSATypedDbBase.DatabaseColumn
        int visits;
        @JSATypedDbBase.DatabaseColumn
        Boolean open;
        @JSATypedDbBase.DatabaseColumn
        Date added;
        @JSATypedDbBase.DatabaseColumn
        Kind kind;
        /** A column that only version 2 of the table has. */
        @JSATypedDbBase.DatabaseColumn(fromVersion = 2)
        String note;
    }

    static class PlaceTable extends JSATypedDbBase<Place> {
        PlaceTable(JSATypedDbHelper helper, int version) {
            super(helper, Place.class, version);
        }
    }

    static class PlaceDbHelper extends JSATypedDbHelper {
        PlaceDbHelper(Context context, int version) {
            super(context, "places.db", null, version);
        }

        /**
         * The helper passes its own version here, so the same PlaceTable class describes version 1
         * or version 2 depending on which helper built it.
         */
        @Override
        protected Map<Class<?>, JSATypedDbBase<?>> getTableMap(Context context, int version) {
            Map<Class<?>, JSATypedDbBase<?>> tables = new HashMap<Class<?>, JSATypedDbBase<?>>();
            tables.put(Place.class, new PlaceTable(this, version));
            return tables;
        }
    }

    private final Context mContext = RuntimeEnvironment.getApplication();
    private PlaceDbHelper mHelper;
    private JSATypedDbBase<Place> mTable;
    private SQLiteDatabase mDb;

    @Before
    public void openVersion1() {
        mHelper = new PlaceDbHelper(mContext, 1);
        mTable = mHelper.getTable(Place.class);
        mDb = mHelper.getWritableDatabase();
    }

    private static Place place(String name) {
        Place place = new Place();
        place.name = name;
        place.visits = 3;
        place.open = Boolean.TRUE;
        // A fixed instant with a millisecond part, 1394000829123, so reading back an equal Date
        // shows the stored value keeps millisecond precision.
        place.added = new Date(1394000829123L);
        place.kind = Kind.PARK;
        return place;
    }

    @Test
    public void insertedItemGetsRowIdAndReadsBackWithEveryColumnType() {
        Place place = place("Harbour");

        assertTrue(mTable.insertItem(place, mDb));
        assertNotNull(place.id);
        // getItem takes the key as a string, hence toString on the generated id; every call in
        // these tests passes true as the last argument.
        Place loaded = mTable.getItem(place.id.toString(), mDb, true);

        assertEquals(place.id, loaded.id);
        assertEquals("Harbour", loaded.name);
        assertEquals(3, loaded.visits);
        assertEquals(Boolean.TRUE, loaded.open);
        assertEquals(place.added, loaded.added);
        assertEquals(Kind.PARK, loaded.kind);
    }

    @Test
    public void updateChangesOnlyThatRow() {
        Place harbour = place("Harbour");
        Place garden = place("Garden");
        // Two rows are stored so the test can show the update changed the harbour row and left the
        // garden row as it was.
        mTable.insertItem(harbour, mDb);
        mTable.insertItem(garden, mDb);

        harbour.name = "Old Harbour";
        harbour.open = Boolean.FALSE;
        assertTrue(mTable.updateItem(harbour, mDb));

        Place loaded = mTable.getItem(harbour.id.toString(), mDb, true);
        assertEquals("Old Harbour", loaded.name);
        assertEquals(Boolean.FALSE, loaded.open);
        assertEquals("Garden", mTable.getItem(garden.id.toString(), mDb, true).name);
    }

    @Test
    public void deleteRemovesOnlyThatRow() {
        Place harbour = place("Harbour");
        Place garden = place("Garden");
        mTable.insertItem(harbour, mDb);
        mTable.insertItem(garden, mDb);

        // deleteItem returns a row count, 1 here, since only the harbour row has that id.
        assertEquals(1, mTable.deleteItem(harbour, mDb));

        // A deleted id reads back as null rather than throwing.
        assertNull(mTable.getItem(harbour.id.toString(), mDb, true));
        assertEquals(1, mTable.getAllItems(mDb, true).size());
    }

    @Test
    public void upgradeAddsNewColumnAndKeepsRows() {
        Place harbour = place("Harbour");
        mTable.insertItem(harbour, mDb);
        // The version-1 helper is closed before the same places.db file is opened again at version
        // 2.
        mHelper.close();

        PlaceDbHelper helperV2 = new PlaceDbHelper(mContext, 2);
        JSATypedDbBase<Place> table = helperV2.getTable(Place.class);
        SQLiteDatabase db = helperV2.getWritableDatabase();
        harbour.note = "closed on Mondays";
        // Writing a note succeeds only if the version-2 note column now exists in the table
        // created under version 1.
        assertTrue(table.updateItem(harbour, db));

        Place loaded = table.getItem(harbour.id.toString(), db, true);
        // The name stored under version 1 survives the move to version 2.
        assertEquals("Harbour", loaded.name);
        assertEquals("closed on Mondays", loaded.note);
    }
}
