/*
 * Pages through the items of one collection, optionally filtered by a category and a search text.
 * `onCreate` reads the extras, wires the views and starts `MyLoader`. The loader builds an SQLite
 * query on a background thread, and `onLoadFinished` hands the cursor to the pager adapter and
 * jumps to the requested page. The left and right side panels step one page and hide at either
 * end. The close button finishes the activity. The top panel and arrows follow the app palette,
 * while the toolbar and status bar are left uncolored.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.ui.collectiondetails.MYTCollectionDetailsCursorPagerAdapter;
import com.alsanix.android.ui.collectiondetails.MYTCollectionDetailsFragment;
import com.alsanix.android.util.MYTColorPalette;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

public class MYTCollectionDetailsPagerActivity extends MYTAbstractActivity implements MYTCollectionDetailsFragment.FragmentListener, LoaderManager.LoaderCallbacks<Cursor>, JSAOnEventListener<JSAPropertyChangeEvent>, ViewPager.OnPageChangeListener {


	/**
	 * Starting page position within the loaded cursor. It defaults to 0.
	 */
	public static final String INDEX_EXTRA = "INDEX_EXTRA";
	/**
	 * Bundle key for the current page, saved across recreation.
	 */
	public static final String STATE_PAGE_NUMBER = "STATE_PAGE_NUMBER";
	public static final String SEARCH_QUERY_EXTRA = "SEARCH_QUERY_EXTRA";
	public static final String FILTERED_CATEGORY_EXTRA = "FILTERED_CATEGORY_EXTRA";
	public static final String COLLECTION_ID_EXTRA = "COLLECTION_ID_EXTRA";
	/**
	 * Read into `mCollectionItemId` in `onCreate`.
	 */
	public static final String COLLECTION_ITEM_ID_EXTRA = "COLLECTION_ITEM_ID_EXTRA"; // if initial item is known

	// Member variables
	private int mCollectionId;
	private int mCollectionItemId;
	/**
	 * Page to select once the cursor arrives. The intent sets it, and a saved state overrides it.
	 */
	private int mIndex;
	private String mSearchText;
	/**
	 * -1 means no category filter. `MyLoader` checks for that value.
	 */
	private int mFilteredCategory;

	private MYTCollectionDetailsCursorPagerAdapter mAdapter;

	private View mParentBackground;
	private View mTopPanel;
	private View mLeftPanel;
	private View mRightPanel;
	private ImageView mLeftArrow;
	private ImageView mRightArrow;
	private ImageView mCloseButton;
	private ViewPager mViewPager;
	/**
	 * Set to true at the end of view setup. `updateView` and `recolorViews` do nothing before that
	 * point.
	 */
	private boolean mViewsInitialised;

    public static Intent startActivity(Activity callerActivity, int collectionId) {
        // Opens the first page of the unfiltered collection. The missing extras fall back to their
        // defaults: index 0, no search text, category -1.
        Intent intent = new Intent(callerActivity, MYTCollectionDetailsPagerActivity.class);
        intent.putExtra(COLLECTION_ID_EXTRA, collectionId);
        callerActivity.startActivity(intent);
        return intent;
    }

	// this method initiates the activity
	public static Intent startActivity(
			Activity callerActivity,
			int collectionId,
			int collectionItemId,
			int index,
			String searchQuery,
			Integer filteredCategory) {
		Intent intent = new Intent(callerActivity, MYTCollectionDetailsPagerActivity.class);
		intent.putExtra(COLLECTION_ID_EXTRA, collectionId);
		intent.putExtra(COLLECTION_ITEM_ID_EXTRA, collectionItemId);
		intent.putExtra(INDEX_EXTRA, index);
		intent.putExtra(SEARCH_QUERY_EXTRA, searchQuery);
		intent.putExtra(FILTERED_CATEGORY_EXTRA, filteredCategory);
		callerActivity.startActivity(intent);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.collectiondetails_pager_activity);

		ButterKnife.bind(this, this);
		setSupportActionBar(mToolbar);
		if(getSupportActionBar()!=null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);


		// retrieve objects extras
		mCollectionId = getIntent().getIntExtra(COLLECTION_ID_EXTRA, -1);
		// -1 is used when the caller gives no initial item.
		mCollectionItemId = getIntent().getIntExtra(COLLECTION_ITEM_ID_EXTRA, -1);
		mIndex = getIntent().getIntExtra(INDEX_EXTRA, 0);
		mSearchText = getIntent().getStringExtra(SEARCH_QUERY_EXTRA);
		mFilteredCategory = getIntent().getIntExtra(FILTERED_CATEGORY_EXTRA, -1);

		// A collection id is required, because the loader query filters on it.
		if (mCollectionId == -1) {
			throw new IllegalStateException("Cannot start MYTCollectionDetailsPagerActivity without collection id");
		}

		if (savedInstanceState != null) {
			// After recreation the saved page wins over the intent's index. `onLoadFinished`
			// applies it once the data arrives.
			mIndex = savedInstanceState.getInt(STATE_PAGE_NUMBER, 0);
		}

		mCloseButton = (ImageView) findViewById(R.id.close_button);
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mParentBackground = findViewById(R.id.parent_container);
		mTopPanel = findViewById(R.id.top_panel);
		mLeftPanel = findViewById(R.id.left_panel);
		mRightPanel = findViewById(R.id.right_panel);
		mLeftArrow = (ImageView) findViewById(R.id.left_arrow);
		mRightArrow = (ImageView) findViewById(R.id.right_arrow);

		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MYTCollectionDetailsPagerActivity.this.finish();
			}
		});
		mLeftPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps back one page unless already on page 0.
				if (mViewPager.getCurrentItem() - 1 >= 0)
					mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
			}
		});
		mRightPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps forward only while a next page exists. For example, with 3 items and page
				// 2 showing, 3 < 3 is false, so nothing happens.
				if (mViewPager.getCurrentItem() + 1 < mAdapter.getCount())
					mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
			}
		});

		// Starts with no cursor and gets one when the loader finishes.
		mAdapter = new MYTCollectionDetailsCursorPagerAdapter(getSupportFragmentManager(), null);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(this);

		mViewsInitialised = true;


		// `MyLoader` does not override `onStartLoading`, and `AsyncTaskLoader` starts no work by
		// itself, so `forceLoad` is what actually runs the query.
		getSupportLoaderManager().initLoader(0, null, this).forceLoad();

		recolorViews();
	}


	@Override
	protected void onStart() {
		super.onStart();
		MYTApplication.getApplicationModel().registerListener(this);

		// Runs on every start to refresh the arrow panels for the current page.
		updateView();
	}

	@Override
	public void onStop() {
		super.onStop();
		MYTApplication.getApplicationModel().unregisterListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the pager's position, or 0 if the pager does not exist yet, under the key that
		// `onCreate` reads back.
		outState.putInt(STATE_PAGE_NUMBER, mViewPager != null ? mViewPager.getCurrentItem() : 0);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private void updateView() {
		if(!mViewsInitialised) {	// don't update view w/o initialized view objects
			return;
		}

		// A panel is hidden with `INVISIBLE`, not `GONE`, so the layout keeps its space. For
		// example, with a count of 3 on page 0 the right panel shows and the left panel hides.
		boolean rightArrow = (mViewPager.getCurrentItem() + 1) < mAdapter.getCount();
		mRightPanel.setVisibility(rightArrow ? View.VISIBLE : View.INVISIBLE);

		boolean leftArrow = (mViewPager.getCurrentItem() - 1) >= 0;
		mLeftPanel.setVisibility(leftArrow ? View.VISIBLE : View.INVISIBLE);
	}

	private void recolorViews() {
		// Returns early if the palette is not loaded yet. The colors-loaded event calls this again
		// later.
		MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
		if (colorPalette == null || !mViewsInitialised)
			return;

		mTopPanel.setBackgroundColor(colorPalette.getBackgroundColor());
		mCloseButton.setColorFilter(colorPalette.getSecondaryColor());
		mLeftArrow.setColorFilter(colorPalette.getCollectionDetailsArrowColor());
		mRightArrow.setColorFilter(colorPalette.getCollectionDetailsArrowColor());
	}

	// once the app colors are loaded the views can be recolored
	@Override
	public void onEvent(JSAPropertyChangeEvent event) {
		// Only app colors matter here. This override replaces the base handler, so the tour colors
		// event is ignored by this activity.
		if (event.getPropertyName().equals("event_app_colors_loaded")) {
			recolorViews();
		}
	}

	@Override
	public MYTDbCollectionItem getItem() {
		// Always null. This activity holds no single item of its own.
		return null;
	}

	@Override
	public void imageScrollerItemClicked(MYTDbCollectionItem item, int selectedIndex) {
		MYTImageGalleryActivity.startActivity(this, item, selectedIndex);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Refreshes the edge panels whenever the selected page changes.
		updateView();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Captures the collection, search text and category as they are when the loader is
		// created. Later changes to the fields do not reach an existing loader.
		return new MyLoader(this, mCollectionId, mSearchText, mFilteredCategory);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if(MYTApplication.isDebugging()) {
			Log.d("tag", "onLoadFinished");
		}
		// A null cursor is passed straight to the adapter as well.
		mAdapter.swapCursor(data);
		if(MYTApplication.isDebugging()) {
			Log.d("tag", "mIndex "+mIndex);
		}
		// Runs on each delivered cursor and moves to `mIndex` every time, not only on the first
		// load.
		mViewPager.setCurrentItem(mIndex);
		updateView();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if(MYTApplication.isDebugging()) {
			Log.d("tag", "onLoaderReset");
		}
		// Drops the adapter's cursor when the loader resets.
		mAdapter.swapCursor(null);
	}

	/**
	 * The base `onStart` and `onEvent` call these two methods. Leaving them empty keeps the
	 * toolbar, status bar and recents entry at their layout colors.
	 */
	@Override
	protected void recolorActionBar() {
		// this activity doesn't want to be colored by default
	}

	@Override
	protected void recolorActionBarText() {
		// this activity doesn't want to be colored by default
	}


	/**
	 * Loads one row per collection item, with its name, description, location and gallery image
	 * fields, for the pager adapter.
	 */
	public static class MyLoader extends AsyncTaskLoader<Cursor> {
		/**
		 * Alias for the media object's `_id`, so the inner select does not return two columns
		 * named `_id`. The outer `GROUP BY _id` then refers to the item id.
		 */
		public static final String MEDIA_ID = "media_id";

		private final int mCategory;
		private final int mCollectionId;
		private final String mSearchText;

		public MyLoader(Context context, int collectionId, String searchText, int category) {
			super(context);
			mCollectionId = collectionId;
			mSearchText = searchText;
			mCategory = category;
		}

		@Override
		public Cursor loadInBackground() {
			// The cursor returned at the end comes from this readable database and is handed to
			// the loader framework.
			SQLiteDatabase database = MYTApplication.getDbHelper().getReadableDatabase();

			StringBuilder sql = new StringBuilder();

			sql.append("SELECT")
			.append(" * ")
			.append("FROM ")

			.append(" ( ")
			.append(" SELECT ")
			.append("COLLECTION_ITEM_TABLE._id")
			.append(",")
			.append("COLLECTION_MEDIA_OBJECT_TABLE._id").append(" AS ").append(MEDIA_ID)
			.append(",")
			.append("name")
			.append(",")
			.append("description")
			.append(",")
			.append("latitude")
			.append(",")
			.append("longitude")
			.append(",")
			.append("gallery_browse_url")
			.append(",")
			.append("gallery_browse_height")
			.append(",")
			.append("gallery_browse_width")

			.append(" FROM ")
			.append("COLLECTION_ITEM_TABLE")
			.append(" LEFT OUTER JOIN ")
			.append("COLLECTION_MEDIA_OBJECT_TABLE")
			.append(" ON ")
			.append("COLLECTION_ITEM_TABLE._id")
			.append(" = ")
			.append("COLLECTION_MEDIA_OBJECT_TABLE.collection_item")
			;

			// The category join is added only when a category is set. Without a filter, items with
			// no category rows are still returned.
			if (mCategory != -1) {
				sql.append(" LEFT OUTER JOIN ")
					.append("COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE")
					.append(" ON ")
					.append("COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE.collection_item")
					.append(" = ")
					.append("COLLECTION_ITEM_TABLE._id")
				;
			}


			sql				.append(" WHERE ");

			// Example with category 3 and collection 5: the WHERE clause reads `...category = 3
			// AND collection = 5`.
			if (mCategory != -1) {
				sql		.append("COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE.category")
						.append(" = ")
						.append(mCategory)
						.append(" AND ")
				;
			}

			// The collection id is always part of the WHERE clause. It is appended as an int
			// literal.
			sql				.append("collection")
			.append(" = ")
			.append(mCollectionId)
			;

			String[] selectionArgs = null;

			// Add search text filter if set, passed as bound arguments
			if (!TextUtils.isEmpty(mSearchText)) {
				// Wraps the text for a contains-match. For example, "cat" becomes "%cat%", and the
				// same pattern is bound to both the name and the description placeholder.
				String pattern = "%" + mSearchText + "%";
				selectionArgs = new String[] { pattern, pattern };
				sql.append(" AND ")
					.append(" ( ")
					.append("name")
					.append(" LIKE ? ")
					.append(" OR ")
					.append("description")
					.append(" LIKE ? ")
					.append(" ) ");
			}

			// The inner rows are ordered by media id descending. The outer `GROUP BY` then
			// collapses an item's several media rows into one row per item id, and the result is
			// sorted by name.
			sql				.append(" ORDER BY " + MEDIA_ID + " DESC ")
							.append(" ) ")
							.append(" GROUP BY _id  ")
							.append(" ORDER BY ").append("name")
			;

			return database.rawQuery(sql.toString(), selectionArgs);
		}
	}


}
