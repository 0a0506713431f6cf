package nz.co.meldavia.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.database.JSADbBase;

/**
 * Utility class for printing a database table in a background thread.
 * 
 */
public class JSAPrintDatabaseTableUtil {


	/**
	 * Creates a dialog which shows a list of the tables in the database from
	 * which one can be chosen.  The chosen table is printed in a background
	 * thread.
	 * @param context The {@link Context}.
	 * @param db The {@link SQLiteDatabase} which the tables are listed for.
	 * @return The dialog.
	 * @throws IllegalArgumentException If {@code context == null} or {@code db == null}.
	 */
	public static AlertDialog createPrintDatabaseTableDialog(Context context, final SQLiteDatabase db) {
		
		// Both are required because the query thread and the table list both use them; a null
		// would only surface later inside the click handler.
		if(context == null || db == null) throw new IllegalArgumentException();
		
		// Get a list of the database tables, sorting them alphabetically.
		final List<String> names = JSADbBase.getExistingTableNames(db);
		// Sorting the list in place keeps the dialog order and names.get(item) aligned, since the
		// click index is looked up in this same list.
		Collections.sort(names);
		final CharSequence[] items = new CharSequence[names.size()];
		for(int i=0; i<names.size(); i++) items[i] = names.get(i);
		
		// Create the list of tables dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// INVALID_POSITION leaves no row preselected, so a click always comes from the user
		// choosing a table.
		builder.setSingleChoiceItems(
			items, 
			ListView.INVALID_POSITION, 
			new DialogInterface.OnClickListener() 
		{
		    @Override
		    public void onClick(DialogInterface dialog, final int item) {
		        dialog.dismiss();
		        new Thread(new Runnable() {
		        	@Override
		        	public void run() {
		        		// The table name is concatenated unquoted, so names needing quoting in SQL
		        		// will make this query fail on the background thread.
		        		final Cursor c = db.rawQuery("SELECT * FROM "+names.get(item), new String[0]);
		        		// The cursor is closed in finally so it is released even if printing
		        		// throws.
		        		try { JSADbBase.printTable(names.get(item), c); } finally { c.close(); }
		        	}
		        }).start();
		    }
		});
		return builder.create();
	}
}
