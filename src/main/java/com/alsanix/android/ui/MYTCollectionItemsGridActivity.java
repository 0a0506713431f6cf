/*
 * Shows the items of one collection as either a grid or a map, under a header with a search field,
 * grid and map toggles and a category filter, and keeps both fragments in step. onCreate reads the
 * collection id and name from the launch intent, wires the header views and starts a background
 * load of categories whose result fills the spinner. Category picks from the spinner or the dialog
 * go through categorySelected, and search edits go through SearchTextWatcher; both paths notify
 * the grid and map fragments, which are exposed the current filter through getFilteredCategory and
 * getSearchQuery. The grid or map mode, the search text and the selected category survive
 * recreation, and header colors are reapplied when the palette-loaded event arrives while the
 * activity is started.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.ui.collectionlist.MYTCategoriesSpinnerAdapter;
import com.alsanix.android.ui.collectionlist.MYTCollectionItemsGridFragment;
import com.alsanix.android.ui.collectionmap.MYTCollectionMapFragment;
import com.alsanix.android.ui.collectionmap.MYTMapCollectionItem;
import com.alsanix.android.ui.dialog.MYTCategoriesDialogFragment;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;

/******************************************************************************
 * MYTCollectionItemsGridActivity
 *******************************************************************************/
public class MYTCollectionItemsGridActivity extends MYTAbstractActivity implements MYTCollectionItemsGridFragment.FragmentListener, MYTCollectionMapFragment.FragmentListener, JSAOnEventListener<JSAPropertyChangeEvent>, MYTCategoriesDialogFragment.FragmentListener {

  /**
   * Bundle keys written in onSaveInstanceState and read back at the end of onCreate.
   */
  public static final  String STATE_WAS_MAP_SHOWING  = "STATE_WAS_MAP_SHOWING";
  public static final  String STATE_SEARCH_QUERY     = "STATE_SEARCH_QUERY";
  public static final  String STATE_SELECTED_CATEGORY = "STATE_SELECTED_CATEGORY";
  /**
   * Searches run only once the text reaches this length, or when deleting brings it below it.
   */
  public static final  int    MIN_SEARCH_LENGTH      = 3;
  /**
   * Intent extra keys, written by startActivity and read in onCreate.
   */
  private static final String COLLECTION_ID_EXTRA    = "COLLECTION_ID_EXTRA";
  private static final String COLLECTION_NAME_EXTRA  = "COLLECTION_NAME_EXTRA";

  /**
   * The current category load; startGetCategoriesTask replaces it and onDestroy cancels it.
   */
  private GetCategoriesAsyncTask             mTask;
  /**
   * Loaded categories without any "all" entry, so spinner position p maps to index p-1, because
   * position 0 means all categories.
   */
  private ArrayList<MYTDbCategory>           mCategories           = new ArrayList<>();
  /**
   * Rebuilt on each load: an "all categories" label comes first, but only when at least one
   * category exists, followed by each category name in order.
   */
  private ArrayList<String>                  mCategoriesStrings    = new ArrayList<>();
  private MYTCategoriesSpinnerAdapter        mCategoriesAdapter;
  private int                                mCollectionId;
  private String                             mCollectionName;
  private MYTCollectionItemsGridFragment     mGridFragment;
  private MYTCollectionMapFragment           mMapFragment;
  private View                               mGridView;
  private View                               mMapView;
  private View                               mHeaderView;
  private TextView                           mCategoriesButton;
  private Spinner                            mCategoriesSpinner;
  private View                               mHeaderDivider;
  private ImageView                          mShowGridButton;
  private ImageView                          mShowMapButton;
  private EditText                           mSearchView;
  /**
   * Set only after every header view has been looked up; recolorViews does nothing before then.
   */
  private boolean                            mViewsInitialised;
  /**
   * True while the map is visible; saved so a recreated activity reopens on the map.
   */
  private boolean                            mMapShowing;
  /**
   * Null means no category filter.
   */
  private MYTDbCategory                      mSelectedCategory;

  /**
   * Puts the id and name into the extras, starts the activity from the caller and returns the same
   * intent.
   */
  public static Intent startActivity(Activity _activity, int _collectionId, String _collectionName) {
    Intent intent = new Intent(_activity, MYTCollectionItemsGridActivity.class);
    intent.putExtra(COLLECTION_ID_EXTRA, _collectionId);
    intent.putExtra(COLLECTION_NAME_EXTRA, _collectionName);
    _activity.startActivity(intent);
    return intent;
  }

  @Override
  public void onCreate(Bundle _savedInstanceState) {
    super.onCreate(_savedInstanceState);
    setContentView(R.layout.collection_items_grid_activity);
    ButterKnife.bind(MYTCollectionItemsGridActivity.this, this);
    setSupportActionBar(mToolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    // -1 marks a missing extra, which makes the next line throw.
    mCollectionId = getIntent().getIntExtra(COLLECTION_ID_EXTRA, -1);
    mCollectionName = getIntent().getStringExtra(COLLECTION_NAME_EXTRA);
    if (mCollectionId == -1) throw new IllegalStateException("Cannot start MYTCollectionItemsGridActivity without a collection id");
    // Both fragments are declared in the layout, so they are found by id rather than added here.
    mGridFragment = (MYTCollectionItemsGridFragment) getSupportFragmentManager().findFragmentById(R.id.grid_fragment);
    mMapFragment = (MYTCollectionMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
    mGridView = findViewById(R.id.grid_fragment);
    mMapView = findViewById(R.id.map_fragment);
    mHeaderView = findViewById(R.id.header);
    mCategoriesButton = (TextView)mHeaderView.findViewById(R.id.categories_textview);
    mCategoriesSpinner = (Spinner)mHeaderView.findViewById(R.id.categories_spinner);
    mHeaderDivider = mHeaderView.findViewById(R.id.header_divider);
    mShowGridButton = (ImageView)mHeaderView.findViewById(R.id.show_grid_button);
    mShowMapButton = (ImageView)mHeaderView.findViewById(R.id.show_map_button);
    mSearchView = (EditText)mHeaderView.findViewById(R.id.search_textview);
    mShowGridButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View _view) {
        showGrid();
      }
    });
    mShowMapButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View _view) {
        showMap();
      }
    });
    if (mCategoriesButton != null) {
      mCategoriesButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View _view) {
          showCategoriesDialog();
        }
      });
    }
    // mSelectedCategory is always null at this point because saved state is restored later in
    // onCreate; the adapter is built again once the categories load.
    if (mCategoriesSpinner != null) {
      mCategoriesAdapter = new MYTCategoriesSpinnerAdapter(this, mCategories, mSelectedCategory);
    }
    if (mCategoriesSpinner != null) {
      mCategoriesSpinner.setAdapter(mCategoriesAdapter);
    }
    if (mCategoriesSpinner != null) {
      mCategoriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> _adapterView, View _view, int _position, long _id) {
          // Position 0 clears the filter. categorySelected runs only when the choice really
          // changes. For example, with categories A (id 5) and B (id 7), position 2 picks B, and
          // nothing happens if id 7 is already selected.
          if (_position == 0) {
            if (mSelectedCategory != null) {
              categorySelected(null);
            }
          } else {
            MYTDbCategory category = mCategories.get(_position-1);
            if (mSelectedCategory == null || ! category.getId().equals(mSelectedCategory.getId())) {
              categorySelected(category);
            }
          }
        }
        public void onNothingSelected(AdapterView<?> _adapterView) {}
      });
    }
    // Enter or the search key on key-down only hides the soft keyboard and consumes the event; the
    // search itself comes from the text watcher.
    mSearchView.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View _view, int _keyCode, KeyEvent _keyEvent) {
        if (_keyEvent.getAction() == KeyEvent.ACTION_DOWN && (_keyCode == KeyEvent.KEYCODE_ENTER || _keyCode == KeyEvent.KEYCODE_SEARCH)) {
          InputMethodManager imm = (InputMethodManager)MYTApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(_view.getWindowToken(), 0);
          return true;
        } else {
          return false;
        }
      }
    });
    mSearchView.addTextChangedListener(new SearchTextWatcher());
    // Returns false, so the EditText still gets the touch for focus and cursor placement.
    mSearchView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View _view, MotionEvent _motionEvent) {
        if (_motionEvent.getAction() == MotionEvent.ACTION_UP) {
          // A tap counts as hitting the right-hand compound drawable when it lands to the right of
          // (width - icon width - right padding). For example, with width 400, icon 48 and padding
          // 16, any x above 336 hits it. When no right drawable is set, the tap hits nothing
          // here.
          if (mSearchView.getCompoundDrawables()[2] != null && _motionEvent.getX() > (mSearchView.getWidth() - mSearchView.getCompoundDrawables()[2].getIntrinsicWidth() - mSearchView.getCompoundPaddingRight())) {
            // An empty field is not cleared again, so it causes no extra fragment refresh.
            int length = mSearchView.getText().length();
            if (length > 0) {
              clearSearch();
            }
          }
        }
        return false;
      }
    });
    setTitle(mCollectionName);
    // The flag is set before recolorViews, because recolorViews skips its work while the flag is
    // false.
    mViewsInitialised = true;
    // recolorViews also empties the search field, so the saved query is restored after it. A later
    // palette-loaded event clears the field again.
    recolorViews();
    startGetCategoriesTask();
    // Restoring happens after the task starts, yet the task's onPostExecute runs on the main
    // thread after onCreate returns, so the restored category is already set when the spinner is
    // rebuilt.
    if (_savedInstanceState != null) {
      if (MYTApplication.isDebugging()) Log.d("tag", "savedInstanceState != null");
      mMapShowing = _savedInstanceState.getBoolean(STATE_WAS_MAP_SHOWING, false);
      mSelectedCategory = _savedInstanceState.getParcelable(STATE_SELECTED_CATEGORY);
      String searchQuery = _savedInstanceState.getString(STATE_SEARCH_QUERY);
      // setText fires SearchTextWatcher, which runs a search when the restored text has at least
      // MIN_SEARCH_LENGTH characters.
      mSearchView.setText(searchQuery);
      if (mMapShowing) showMap();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Listening from onStart to onStop means palette events reach the activity only while it is
    // started.
    MYTApplication.getApplicationModel().registerListener(MYTCollectionItemsGridActivity.this);
  }

  @Override
  public void onStop() {
    super.onStop();
    MYTApplication.getApplicationModel().unregisterListener(MYTCollectionItemsGridActivity.this);
  }

  @Override
  protected void onSaveInstanceState(Bundle _savedInstanceState) {
    _savedInstanceState.putBoolean(STATE_WAS_MAP_SHOWING, mMapShowing);
    _savedInstanceState.putString(STATE_SEARCH_QUERY, mSearchView.getText().toString());
    _savedInstanceState.putParcelable(STATE_SELECTED_CATEGORY, mSelectedCategory);
    super.onSaveInstanceState(_savedInstanceState);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // cancelGetCategoriesTask cancels only a RUNNING task; a cancelled AsyncTask calls onCancelled
    // instead of onPostExecute.
    cancelGetCategoriesTask();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem _menuItem) {
    int itemId = _menuItem.getItemId();
    // Home finishes the activity, but the item is still passed to super.
    if (itemId == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(_menuItem);
  }

  private void sendGAScreen() {
  }

  /**
   * Returns early while no palette is loaded; the "event_app_colors_loaded" event calls it again.
   * Ends by clearing the search text.
   */
  private void recolorViews() {
    final MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
    if (colorPalette == null) return;
    if (mViewsInitialised) {
      if (mCategoriesButton != null) mCategoriesButton.setTextColor(colorPalette.getTextColor());
      if (mCategoriesButton != null) mCategoriesButton.setBackgroundDrawable(colorPalette.getButtonStyle());
      mHeaderView.setBackgroundColor(colorPalette.getBackgroundColor());
      mHeaderDivider.setBackgroundColor(colorPalette.getDividerColor());
      mSearchView.setBackgroundDrawable(colorPalette.getSearchViewBackground());
      mSearchView.setTextColor(colorPalette.getSecondaryColor());
      mSearchView.setHintTextColor(colorPalette.getSecondaryColor());
      mShowGridButton.setColorFilter(colorPalette.getSecondaryColor());
      mShowGridButton.setBackgroundDrawable(colorPalette.getImageViewForegroundSelector());
      mShowMapButton.setColorFilter(colorPalette.getSecondaryColor());
      mShowMapButton.setBackgroundDrawable(colorPalette.getImageViewForegroundSelector());
      mSearchView.setText(null);
    }
  }

  @Override
  public void onEvent(JSAPropertyChangeEvent _eventObject) {
    // Any other property name is ignored.
    switch (_eventObject.getPropertyName()) {
      case "event_app_colors_loaded": {
        recolorViews();
        break;
      }
    }
  }

  /**
   * The filled icon marks the active mode and the outline icon the inactive one; showGrid mirrors
   * this.
   */
  private void showMap() {
    mGridView.setVisibility(View.GONE);
    mMapView.setVisibility(View.VISIBLE);
    mShowMapButton.setImageResource(R.drawable.ic_action_map_filled);
    mShowGridButton.setImageResource(R.drawable.ic_action_grid_outline);
    mMapShowing = true;
  }

  private void showGrid() {
    mGridView.setVisibility(View.VISIBLE);
    mMapView.setVisibility(View.GONE);
    mShowMapButton.setImageResource(R.drawable.ic_action_map);
    mShowGridButton.setImageResource(R.drawable.ic_action_grid_filled);
    mMapShowing = false;
  }

  private void showCategoriesDialog() {
    // The dialog gets a copy of the category list. Its choice returns through categorySelected,
    // since this activity is set as its listener.
    MYTCategoriesDialogFragment fragment = MYTCategoriesDialogFragment.newInstance(new ArrayList<>(mCategories), mSelectedCategory);
    fragment.setFragmentListener(MYTCollectionItemsGridActivity.this);
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.add(fragment, MYTCategoriesDialogFragment.TAG);
    // commitAllowingStateLoss lets the dialog open even after the state has been saved.
    ft.commitAllowingStateLoss();
  }

  @Override
  public int getCollectionId() {
    return mCollectionId;
  }

  @Override
  public void viewCollectionItem(MYTDbCollectionItem _item, int _itemIndex) {
    // On tablets the pager activity gets the item index plus the current search query and category
    // id, each null when unfiltered; phones open the single item with the collection name.
    if (MYTUtil.isTablet()) {
      String searchQuery = getSearchQuery();
      Integer categoryId = mSelectedCategory == null ? null : mSelectedCategory.getId();
      MYTCollectionDetailsPagerActivity.startActivity(MYTCollectionItemsGridActivity.this, mCollectionId, _item.getId(), _itemIndex, searchQuery, categoryId);
    } else {
      MYTCollectionDetailsActivity.startActivity(MYTCollectionItemsGridActivity.this, _item, mCollectionName);
    }
  }

  @Override
  public void viewCollectionItemFromMap(MYTMapCollectionItem _item) {
    // The map item is converted, and its position is looked up in the grid fragment by item id.
    viewCollectionItem(_item.convert(), mGridFragment.getCollectionItemIndex(_item.id));
  }

  @Override
  @Nullable
  public MYTDbCategory getFilteredCategory() {
    return mSelectedCategory;
  }

  @Override
  @Nullable
  public String getSearchQuery() {
    String query = mSearchView.getText().toString();
    // Text shorter than MIN_SEARCH_LENGTH gives null, so it filters nothing.
    return query != null && query.length() < MIN_SEARCH_LENGTH ? null : query;
  }

  @Override
  public void categorySelected(@Nullable MYTDbCategory _category) {
    // Updating the adapter keeps the spinner in line when the choice came from the dialog; both
    // fragments then refresh.
    mSelectedCategory = _category;
    if (mCategoriesAdapter != null) {
      mCategoriesAdapter.setSelectedCategory(mSelectedCategory);
    }
    mGridFragment.onCategoryChanged();
    mMapFragment.onCategoryChanged();
  }

  private void runSearch() {
    mGridFragment.onSearchChanged();
    mMapFragment.onSearchChanged();
  }

  private void clearSearch() {
    // setText(null) fires the watcher, which already searches when the text had three or more
    // characters; the explicit calls still refresh both fragments. For example, clearing "ab"
    // refreshes only through these two calls.
    mSearchView.setText(null);
    mGridFragment.onSearchChanged();
    mMapFragment.onSearchChanged();
  }

  private void startGetCategoriesTask() {
    // Cancelling first keeps at most one running load tracked in mTask.
    cancelGetCategoriesTask();
    mTask = (new GetCategoriesAsyncTask(mCollectionId));
    mTask.execute(new Bundle[0]);
  }

  private void cancelGetCategoriesTask() {
    // mTask is cleared whatever the task's status.
    if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
      mTask.cancel(true);
    }
    mTask = null;
  }

  /******************************************************************************
   * GetCategoriesAsyncTask
   *******************************************************************************/
  public class GetCategoriesAsyncTask extends MYTLocalJobUtil.GetCategoriesAsyncTask {

    /**
     * Being an inner class lets onPostExecute write this activity's fields and views.
     */
    public GetCategoriesAsyncTask(int collectionId) {
      super(collectionId);
    }
    @Override
    protected void onPostExecute(List<MYTDbCategory> _categories) {
      super.onPostExecute(_categories);
      mCategories.clear();
      // A null or empty result leaves mCategories empty.
      if (! JSAArrayUtil.isEmpty(_categories)) {
        mCategories.addAll(_categories);
      }
      mCategoriesStrings.clear();
      if (! JSAArrayUtil.isEmpty(mCategories)) {
        mCategoriesStrings.add(getString(R.string.all_categories));
      }
      for (MYTDbCategory category : mCategories) {
        mCategoriesStrings.add(category.getName());
      }
      if (mCategoriesSpinner != null) {
        // The new adapter replaces the one from onCreate and carries the current selection.
        mCategoriesAdapter = new MYTCategoriesSpinnerAdapter(getContext(), mCategories, mSelectedCategory);
        mCategoriesSpinner.setAdapter(mCategoriesAdapter);
        // Index i maps to spinner position i+1 because position 0 is "all". For example, a saved
        // category with id 7 at index 1 gives setSelection(2). The listener then sees the same id
        // and does not call categorySelected again.
        if (mSelectedCategory != null) {
          for (int i = 0;i < mCategories.size();i ++) {
            if (mCategories.get(i).getId().equals(mSelectedCategory.getId())) {
              mCategoriesSpinner.setSelection(i+1);
            }
          }
        }
      }
    }
  }

  /******************************************************************************
   * SearchTextWatcher
   *******************************************************************************/
  private class SearchTextWatcher implements TextWatcher {

    /**
     * The text length just before each edit; afterTextChanged uses it to detect a drop below
     * MIN_SEARCH_LENGTH.
     */
    private int mLengthBefore;

    @Override
    public void onTextChanged(CharSequence _charSequence, int _start, int _before, int _count) {
    }
    @Override
    public void beforeTextChanged(CharSequence _charSequence, int _start, int _count, int _after) {
      mLengthBefore = _charSequence.length();
    }
    @Override
    public void afterTextChanged(Editable _editable) {
      // The right drawable is a close icon while text is present and a search icon when the field
      // is empty, or none before the palette loads. The touch listener treats a tap on it as a
      // clear.
      MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
      Drawable icon = null;
      if (colorPalette != null) {
        icon = _editable.length() > 0 ? colorPalette.getCloseSearchIcon() : colorPalette.getSearchIcon();
      }
      mSearchView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
      // Typing 3 or more characters searches on every change. Deleting below 3 also searches
      // once, and with getSearchQuery returning null then, that search runs unfiltered. Growing
      // from 1 to 2 does not search.
      if (_editable.length() >= MIN_SEARCH_LENGTH) {
        runSearch();
      } else if (mLengthBefore >= MIN_SEARCH_LENGTH) {
        runSearch();
      }
    }
  }
}
