/*
 * A vertical file-browser layout that lists the entries of a current directory, filtered and
 * sorted by name, in a ListView driven by FilePickerArrayAdapter. Tapping a directory row moves
 * into it, and tapping a file row selects it; an action button then passes the chosen file, or the
 * current directory, to a Listener, depending on the mode. onFinishInflate must run first, because
 * it finds the child views that the adapter setup and the setters rely on. Each navigation path
 * reloads the adapter through updateListAdapter and then refreshes visibility through updateView.
 * setCurrentDirectory and setHighestDirectory keep navigation at or beneath the highest directory,
 * and jumpToParentDirectory stops there.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

@SuppressWarnings("unused")
public class JSAFilePicker extends LinearLayout {

    // region [Interface]
    public static final int ACTION_BROWSE = 0;
    /**
     * Mode values for mAction. Browse mode never shows the action button, pick-file mode shows it
     * once a file row is selected, and pick-directory mode always shows it and also hides plain
     * files from the listing.
     */
    public static final int ACTION_PICK_FILE = 1;
    public static final int ACTION_PICK_DIRECTORY = 2;
    // endregion

    // region [Listener]
    public interface Listener {
        /**
         * Called from onActionButtonClick with the selected list item, only in pick-file mode.
         */
        void onFilePick(File file);
        /**
         * Receives the current directory, not a tapped row, because directory rows navigate
         * instead of selecting.
         */
        void onDirectoryPick(File file);
        /**
         * Fired after each successful navigation, before the list is reloaded.
         */
        void onCurrentDirectoryChange(File file);
    }
    // endregion

    // region [Member Variables]
    protected File mHighestDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()).getParentFile();
    /**
     * Both locations start from external storage, with the highest directory one level above it,
     * so the user can step up once from the default start.
     */
    protected File mCurrentDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
    protected int mAction = ACTION_BROWSE;
    protected int mRowResource;
    protected int mFileImageResource;
    protected int mDirectoryImageResource;
    /**
     * Null means every file passes; directories are never tested against it.
     */
    protected Pattern mFileFilterPattern;
    protected Listener mListener;
    // endregion

    // region [UI Members]
    protected TextView mPathTextView;
    protected ListView mListView;
    protected View mActionButton;
    protected View mEmptyView;
    protected FilePickerArrayAdapter mListAdapter;
    // endregion

    // region [FilenameFilter]
    protected class FilePickerFilenameFilter implements FilenameFilter {
        @Override
        public boolean accept(File file, String filename) {
            // The filter is called with the parent directory and a bare name, so both are joined
            // to test the real entry.
            File fileObject = new File(file, filename);
            if (mAction == ACTION_PICK_DIRECTORY && !fileObject.isDirectory()) {
                return false;
            }
            // matches() needs the whole absolute path to fit the pattern, so a pattern for
            // "/x/a.txt" must cover the leading directories too, e.g. ".*\\.txt".
            if (!fileObject.isDirectory() && (mFileFilterPattern != null)) {
                return mFileFilterPattern.matcher(fileObject.getAbsolutePath()).matches();
            }
            return true;
        }
    }
    // endregion

    // region [FileComparator]
    protected static class FileComparator implements Comparator<File> {
        @Override
        public int compare(File file1, File file2) {
            // Compares lower-cased names in the default locale, so "b.txt" sorts after "A.txt" (as
            // "a.txt" < "b.txt"), and directories mix with files.
            return file1.getName().toLowerCase(Locale.getDefault()).compareTo(file2.getName().toLowerCase(Locale.getDefault()));
        }
    }
    // endregion

    // region [Constructor]
    public JSAFilePicker(Context context) {
        // No attributes are read here, so the row layout and image resources stay 0 until setRow,
        // setFileImage or setDirectoryImage are called.
        super(context);
        setOrientation(VERTICAL);
    }

    public JSAFilePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialiseAttributes(attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Unset attributes fall back to browse mode, the library's default row layout and image id 0.
     */
    protected void initialiseAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.JSAFilePicker);
        mAction = typedArray.getInt(R.styleable.JSAFilePicker_jsaAction, ACTION_BROWSE);
        mRowResource = typedArray.getResourceId(R.styleable.JSAFilePicker_jsaRow, R.layout.jsa__file_picker_row);
        mFileImageResource = typedArray.getResourceId(R.styleable.JSAFilePicker_jsaFileImage, 0);
        mDirectoryImageResource = typedArray.getResourceId(R.styleable.JSAFilePicker_jsaDirectoryImage, 0);
        String filePattern = typedArray.getString(R.styleable.JSAFilePicker_jsaFileFilterPattern);
        if (filePattern != null) {
            // Pattern.compile throws PatternSyntaxException on an invalid expression, which aborts
            // construction.
            mFileFilterPattern = Pattern.compile(filePattern);
        }
        typedArray.recycle();
    }
    // endregion

    // region [Initialisation]
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // text1 and empty are optional and are null-checked later; list and button1 are required.
        mPathTextView = (TextView)findViewById(android.R.id.text1);
        mListView = (ListView)findViewById(android.R.id.list);
        mActionButton = findViewById(android.R.id.button1);
        mEmptyView = findViewById(android.R.id.empty);

        if ((mListView == null) || (mActionButton == null)) {
            throw new RuntimeException("android:id/list and com.example.project:id/button must be included in the layout");
        }

        // The adapter must exist before updateView, which reads the adapter's selected index.
        initialiseViews();
        updateListAdapter(false);
        updateView();
    }

    protected void initialiseViews() {
        // Single choice keeps at most one file row checked, matching the adapter's single selected
        // index.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(position, id);
            }
        });

        mActionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionButtonClick();
            }
        });
    }
    // endregion

    // region [Properties]
    public void setAction(int action) {
        // Only visibility is refreshed; the listing is not reloaded.
        mAction = action;
        updateView();
    }

    public void setFileImage(int fileImage) {
        mFileImageResource = fileImage;
        // The adapter captures image and row resources when it is built, so it is recreated to
        // apply the new value.
        updateListAdapter(true);
    }

    public void setDirectoryImage(int directoryImage) {
        mDirectoryImageResource = directoryImage;
        updateListAdapter(true);
    }

    public void setRow(int row) {
        mRowResource = row;
        updateListAdapter(true);
    }

    protected void updateView() {
        // listFiles returns null if the directory can't be read, which is treated the same as an
        // empty listing.
        File[] fileListing = mCurrentDirectory.listFiles(new FilePickerFilenameFilter());
        boolean isEmpty = fileListing == null || fileListing.length == 0;

        if (mPathTextView != null) {
            mPathTextView.setText(mCurrentDirectory.getAbsolutePath());
        }

        // The list is hidden only when there is an empty view to show instead.
        mListView.setVisibility((isEmpty && (mEmptyView != null)) ? View.GONE : View.VISIBLE);

        if (mEmptyView != null) {
            mEmptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }

        // Pick-file mode needs a selection, since onActionButtonClick has nothing to send without
        // one.
        mActionButton.setVisibility(((mAction == ACTION_PICK_DIRECTORY) || ((mAction == ACTION_PICK_FILE) && (mListAdapter.getSelectedIndex() != -1))) ? View.VISIBLE : View.GONE);
    }

    protected void updateListAdapter(boolean force) {
        // force is used when resource ids change; otherwise the existing adapter is refilled.
        if ((mListAdapter == null) || force) {
            createListAdapter();
        }

        List<File> files = JSAArrayUtil.toArrayList(mCurrentDirectory.listFiles(new FilePickerFilenameFilter()));
        // isEmpty covers both a null list and a zero-size one, so sorting and adding are skipped
        // for either.
        boolean isEmpty = (files == null || files.size() == 0);
        if (!isEmpty) {
            Collections.sort(files, new FileComparator());
        }

        // The checked row is cleared so it doesn't carry over to an unrelated row in the new
        // listing.
        if (mListView.getCheckedItemPosition() != ListView.INVALID_POSITION) {
            mListView.setItemChecked(mListView.getCheckedItemPosition(), false);
        }

        mListAdapter.clear();
        // Clears the adapter's selection too, which hides the pick-file action button on the next
        // updateView.
        mListAdapter.clearSelectedIndices();
        if (!isEmpty) {
            mListAdapter.addAllSupport(files);
        }
    }

    protected void createListAdapter() {
        // Starts with no items; updateListAdapter fills it after creation.
        mListAdapter = new FilePickerArrayAdapter(getContext(), mRowResource, null, mFileImageResource, mDirectoryImageResource);
        mListView.setAdapter(mListAdapter);
    }
    // endregion

    // region [Events]
    protected void onListItemClick(int position, long id) {
        File item = mListAdapter.getItem(position);
        // Directory rows navigate instead of selecting, so a directory can only be picked as the
        // current directory.
        if (item.isDirectory()) {
            mCurrentDirectory = item;
            if (mListener != null) {
                mListener.onCurrentDirectoryChange(mCurrentDirectory);
            }
            updateListAdapter(false);
        } else {
            mListAdapter.setSelectedIndex(position);
            mListView.setItemChecked(position, true);
        }
        // Runs after both branches so the path label, empty view and action button match the new
        // state.
        updateView();
    }

    protected void onActionButtonClick() {
        // With no listener, clicks do nothing and the selection stays.
        if (mListener == null) {
            return;
        }

        if ((mAction == ACTION_PICK_FILE) && (mListAdapter != null) && (mListAdapter.getSelectedIndex() != -1)) {
            mListener.onFilePick(mListAdapter.getItem(mListAdapter.getSelectedIndex()));
        }
        if (mAction == ACTION_PICK_DIRECTORY) {
            mListener.onDirectoryPick(mCurrentDirectory);
        }
    }
    // endregion

    // region [Getters and Setters]
    public boolean jumpToParentDirectory() {
        try {
            // Canonical paths resolve links and "..", so differently spelled paths to the highest
            // directory still stop the climb; an IOException also refuses the move.
            if (mCurrentDirectory.getCanonicalFile().equals(mHighestDirectory.getCanonicalFile())) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        // getParentFile is null at the filesystem root, which ends the climb even without reaching
        // the highest directory.
        File parent = mCurrentDirectory.getParentFile();
        if (parent == null) {
            return false;
        }
        mCurrentDirectory = parent;
        if (mListener != null) {
            mListener.onCurrentDirectoryChange(mCurrentDirectory);
        }
        updateListAdapter(false);
        updateView();
        return true;
    }

    public File getHighestDirectory() {
        return mHighestDirectory;
    }

    public boolean setHighestDirectory(File highestDirectory) throws IOException {
        // The same-object test uses ==, so a distinct File naming the current limit is accepted
        // again.
        if ((highestDirectory == null) || !highestDirectory.isDirectory() || (highestDirectory == mHighestDirectory)) {
            return false;
        }

        mHighestDirectory = highestDirectory;
        // If the current directory now lies outside the new limit, it moves to the limit.
        String highestPath = mHighestDirectory.getCanonicalPath();
        String currentPath = mCurrentDirectory.getCanonicalPath();
        // The separator suffix keeps a limit of "/a/b" from admitting "/a/bc"; a limit already
        // ending in a separator, such as "/", is used as is.
        if (!currentPath.equals(highestPath) && !currentPath.startsWith(highestPath.endsWith(File.separator) ? highestPath : highestPath + File.separator)) {
            setCurrentDirectory(mHighestDirectory);
        }
        return true;
    }

    public File getCurrentDirectory() {
        return mCurrentDirectory;
    }

    public boolean setCurrentDirectory(File newDirectory) throws IOException {
        // Returns false without notifying when the target is null, isn't a directory or is the
        // very same File object.
        if ((newDirectory == null) || !newDirectory.isDirectory() || (newDirectory == mCurrentDirectory)) {
            return false;
        }

        // The target is rejected unless its canonical path is the highest directory's path or
        // lies beneath it.
        String highestPath = mHighestDirectory.getCanonicalPath();
        String newPath = newDirectory.getCanonicalPath();
        // With highest "/a/b", "/a/b" and "/a/b/c" pass while "/a/bc" fails, because the prefix
        // checked is "/a/b/".
        if (!newPath.equals(highestPath) && !newPath.startsWith(highestPath.endsWith(File.separator) ? highestPath : highestPath + File.separator)) {
            return false;
        }

        mCurrentDirectory = newDirectory;
        if (mListener != null) {
            mListener.onCurrentDirectoryChange(mCurrentDirectory);
        }
        updateListAdapter(false);
        updateView();
        return true;
    }

    public Pattern getFileFilterPattern() {
        return mFileFilterPattern;
    }

    public void setFileFilterPattern(Pattern value) {
        // Null is ignored, so this setter can't remove an existing pattern; a different Pattern
        // object reloads the list and the visibility.
        if ((value != null) && (value != mFileFilterPattern)) {
            mFileFilterPattern = value;
            updateListAdapter(false);
            updateView();
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
    // endregion

    // region [Row Wrapper]
    protected static class FilePickerRowWrapper extends JSACustomRowWrapper {
        protected ImageView mImageView;
        protected TextView mTextView;

        public FilePickerRowWrapper(View row) {
            super(row);
            // The icon view is optional; updateRow skips it when absent.
            mImageView = (ImageView)row.findViewById(android.R.id.icon);
            mTextView = (TextView)row.findViewById(android.R.id.text1);
            // A row layout without text1 throws as each row is wrapped.
            if (mTextView == null) {
                throw new RuntimeException("com.example.project:id/textview must be included in the layout");
            }
        }
    }
    // endregion

    // region [Adapter]
    protected static class FilePickerArrayAdapter extends JSACustomArrayAdapter<File, FilePickerRowWrapper> {
        protected int mFileImageResource;
        protected int mDirectoryImageResource;

        /**
         * The image ids are fixed for this adapter's lifetime, which is why the picker recreates
         * it when they change.
         */
        public FilePickerArrayAdapter(Context context, int rowResource, List<File> objects, int fileImageResource, int directoryImageResource) {
            super(FilePickerRowWrapper.class, context, rowResource, objects);
            mFileImageResource = fileImageResource;
            mDirectoryImageResource = directoryImageResource;
        }

        @Override
        protected void updateRow(FilePickerRowWrapper rowWrapper, File file) {
            if (rowWrapper.mImageView != null) {
                // The directory or file image is chosen per row from the entry's type on disk at
                // bind time.
                rowWrapper.mImageView.setImageResource(file.isDirectory() ? mDirectoryImageResource : mFileImageResource);
            }
            rowWrapper.mTextView.setText(file.getName());
        }
    }
    // endregion
}
