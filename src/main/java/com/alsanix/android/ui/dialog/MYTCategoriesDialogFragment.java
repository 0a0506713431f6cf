/*
 * Shows the given categories in a list so the user can pick one, with a synthetic all-categories
 * entry placed first. newInstance puts the list and the current selection into the arguments, and
 * onCreate reads them back and inserts the extra entry. onActivityCreated needs a listener set
 * earlier through setFragmentListener; without one it reports an exception and dismisses.
 * Otherwise it wires the click handler and the adapter, and onStart applies the palette colours. A
 * tap may notify the listener, and every tap closes the dialog.
 */
package com.alsanix.android.ui.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.ui.collectionlist.MYTCategoriesDialogAdapter;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;

/**
 * {@link android.support.v4.app.DialogFragment} that displays a dialog with available categories,
 * so that a category can be selected.
 */
public class MYTCategoriesDialogFragment extends MYTBaseDialog {
    public static final String TAG = "MYTCategoriesDialogFragment";

    /**
     * Public key, also read by onCreate, under which the current selection travels in the
     * arguments; the stored value may be null.
     */
    public static final String SELECTED_CATEGORY_EXTRA = "SELECTED_CATEGORY_EXTRA";
    private static final String CATEGORIES_EXTRA = "CATEGORIES_EXTRA";

    private FragmentListener mFragmentListener;
    private ListView mListView;
    private View mParentContainer;
    private TextView mHeaderTextView;
    private View mHeaderDivider;
    private ArrayList<MYTDbCategory> mCategories;
    /**
     * Null when nothing was chosen yet; the click handler uses it to drop picks that would change
     * nothing.
     */
    private MYTDbCategory mSelectedCategory;
    private boolean mViewsInitialised;

    /**
     * Callback for when a category is selected.
     */
    public interface FragmentListener {
        void categorySelected(@Nullable MYTDbCategory category);
    }

    /**
     * This method will create a new instance of the {@link MYTCategoriesDialogFragment} class with a, specific, selected
     * category.
     *
     * @param categories       a list of available categories
     * @param selectedCategory the already selected category, {@code null} otherwise
     */
    public static MYTCategoriesDialogFragment newInstance(ArrayList<MYTDbCategory> categories, MYTDbCategory selectedCategory) {
        Bundle args = new Bundle();

        MYTCategoriesDialogFragment fragment = new MYTCategoriesDialogFragment();
        args.putParcelableArrayList(CATEGORIES_EXTRA, categories);
        args.putParcelable(SELECTED_CATEGORY_EXTRA, selectedCategory);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.map_tour_selection_dialog, container, false);

        mParentContainer = rootView.findViewById(R.id.parent_container);
        mHeaderTextView = (TextView) rootView.findViewById(R.id.title_textview);
        mHeaderDivider = rootView.findViewById(R.id.titleDivider);
        mListView = (ListView) rootView.findViewById(R.id.listview);

        return rootView;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCategories = getArguments().getParcelableArrayList(CATEGORIES_EXTRA);
        mSelectedCategory = getArguments().getParcelable(SELECTED_CATEGORY_EXTRA);
        // Turning resizing off stops MYTBaseDialog.onStart from forcing the window to three
        // quarters of the screen, so the layout sets the size.
        mResizeDialog = false;
        setRetainInstance(true);

        // Add the "ALL categories" to the list
        MYTDbCategory category = new MYTDbCategory(getString(R.string.all_categories));
        // Id -1 marks the synthetic entry, which lets the listener tell all categories apart from
        // a real one.
        category.setId(-1);
        // Adding at index 0 makes list position 0 the all-categories row; positions line up with
        // mCategories because the adapter below is built from this same list.
        mCategories.add(0, category);

    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listener is only a field, not part of the arguments, so a fragment the system
        // recreates has none unless the caller sets it again; in that case the dialog closes at
        // once.
        if (mFragmentListener == null) {
            MYTRaygunUtil.sendException(new IllegalStateException("MYTCategoriesDialogFragment - mFragmentListener cannot be null"));
            dismiss();
            return;
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long l) {
                // Positions index mCategories directly, so position 0 is the all-categories entry.
                MYTDbCategory category = mCategories.get(position);

                // Skip picking "All categories" when nothing was selected yet
                if (mSelectedCategory != null || !category.getName().equals(getString(R.string.all_categories))) {
                    // Skip picking the already selected category again
                    if (mSelectedCategory == null || !category.getId().equals(mSelectedCategory.getId())) {
                        // Worked cases: with no selection, tapping all-categories sends nothing,
                        // and a real category is sent. With category id 5 selected, tapping id 5
                        // sends nothing, while tapping all-categories (id -1) is sent. The all
                        // entry is recognised by its display name, not its id.
                        mFragmentListener.categorySelected(category);
                    }
                }
                // Close the dialog
                dismiss();
            }
        });

        MYTCategoriesDialogAdapter adapter = new MYTCategoriesDialogAdapter(getActivity(), mCategories, mSelectedCategory);
        mListView.setAdapter(adapter);
        mViewsInitialised = true;

    }

    @Override
    public void onStart() {
        super.onStart();
        updateView();
    }

    private void updateView() {
        if (isAdded() && mViewsInitialised) {
            // Uses the general palette, not the tour palette that the other dialogs read.
            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();

            mHeaderTextView.setText(getString(R.string.select_a_category));
            mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
            mHeaderTextView.setTextColor(colorPalette.getTextColor());
            mHeaderDivider.setBackgroundColor(colorPalette.getDividerColor());
            mListView.setDivider(colorPalette.getDividerStyle());
            // The divider height is 1 pixel; it is set after setDivider, which replaces the
            // drawable with the palette's divider style.
            mListView.setDividerHeight(1);
        }
    }

    /**
     * Sets the fragment listener that will be notified when a category is selected.
     */
    public void setFragmentListener(final FragmentListener listener) {
        // Must be called before onActivityCreated, or that method dismisses the dialog.
        mFragmentListener = listener;
    }

}
