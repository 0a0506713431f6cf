/*
 * Shows the details of one collection item that is passed in as a Parcelable extra, and titles the
 * screen with the collection name. The details fragment reads the item back through `getItem`. A
 * click in the image scroller opens the image gallery at the selected image. The activity fails
 * fast if it is started without an item.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.ui.collectiondetails.MYTCollectionDetailsFragment;

public class MYTCollectionDetailsActivity extends MYTAbstractActivity implements MYTCollectionDetailsFragment.FragmentListener {

	public static final String COLLECTION_ITEM_EXTRA = "COLLECTION_ITEM_ID_EXTRA";
	public static final String COLLECTION_NAME_EXTRA = "COLLECTION_NAME_EXTRA";

	// Member variables
	private MYTDbCollectionItem mCollectionItem;

	// this method initiates the activity
	public static Intent startActivity(Activity callerActivity, @NonNull MYTDbCollectionItem collectionItem, String collectionTitle) {
		// Builds the intent, starts the activity with it and returns the same intent to the
		// caller.
		Intent intent = new Intent(callerActivity, MYTCollectionDetailsActivity.class);
		intent.putExtra(COLLECTION_ITEM_EXTRA, collectionItem);
		intent.putExtra(COLLECTION_NAME_EXTRA, collectionTitle);
		callerActivity.startActivity(intent);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.collectiondetails_activity);

		ButterKnife.bind(this, this);
		// `mToolbar` is set only by the ButterKnife bind call just above, so the bind must come
		// before this line.
		setSupportActionBar(mToolbar);
		// the support action bar can be null at runtime
		if(getSupportActionBar()!=null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// retrieve objects extras
		mCollectionItem = getIntent().getParcelableExtra(COLLECTION_ITEM_EXTRA);
		String collectionName = getIntent().getStringExtra(COLLECTION_NAME_EXTRA);

		// Launching without the item extra is treated as a programming error, and the activity
		// crashes in `onCreate`.
		if (mCollectionItem == null) {
			throw new IllegalStateException("Cannot start MYTCollectionDetailsActivity without a collection item");
		}

		// The name extra is optional, so the title can be null.
		setTitle(collectionName);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow simply finishes this activity and returns to whatever screen launched it.
		if(item.getItemId()==android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public MYTDbCollectionItem getItem() {
		// The item read from the intent in `onCreate`. It is non-null once `onCreate` has passed
		// its check.
		return mCollectionItem;
	}

	@Override
	public void imageScrollerItemClicked(MYTDbCollectionItem item, int selectedIndex) {
		MYTImageGalleryActivity.startActivity(this, item, selectedIndex);
	}
}
