/*
 * Shows a save-file dialog in which the user edits a filename under a fixed root folder, and warns
 * when that file already exists. Builder inflates the layout, wires Save and Cancel buttons to two
 * ClickHandler instances, and on create() builds a Controller over the same BuilderParams. Each
 * button click or keyboard Done becomes a DialogEvent that is sent to every registered listener,
 * the Controller among them. The Controller rechecks the filename after every text change, showing
 * the overwrite warning and enabling Save to match. Builder settings such as the starting filename
 * must be made before create(), because the Controller reads them in its constructor.
 */
package nz.co.meldavia.android.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAEvent;
import nz.co.meldavia.android.util.JSAFileUtil;

/**
 * Allows the user to edit a filename, and if the filename already exists display a warning
 */
@SuppressWarnings("unused")
public final class JSASaveFileDialogUtil {
    /**
     * Helper class for events that are fired from this Dialog
     * @see Controller
     */
    public static class DialogEvent extends JSAEvent {
        protected static final String EVENT_CANCEL = "cancel";
        protected static final String EVENT_SAVE = "save";

        protected Controller mController;
        protected String mType;

        public DialogEvent(Controller controller, String type) {
            mController = controller;
            mType = type;
        }

        public Controller getController() {
            return mController;
        }

        public String getType() {
            return mType;
        }
    }

    /**
     * Turns a dialog button click into a DialogEvent and sends it to every listener registered
     * through the composite listener it wraps.
     */
    protected static class ClickHandler
            implements android.content.DialogInterface.OnClickListener,
            JSAICompositeEventListener<DialogEvent> {

        protected JSACompositeEventListener<DialogEvent> mListener  = new JSACompositeEventListener<DialogEvent>();
        protected Controller mController;
        /**
         * Fixed at construction, so a handler only ever sends one event type.
         */
        protected String mEventType;

        protected ClickHandler(String eventType) {
            super();
            mEventType = eventType;
        }


        /**
         * Set by Builder.create() once the dialog exists; until then events carry a null
         * Controller.
         */
        protected void setController(Controller controller) {
            mController = controller;
        }

        @SuppressWarnings("unused")
        public void onEvent() {
            mListener.onEvent(new DialogEvent(mController, mEventType));
        }


        @Override
        public boolean isListenerRegistered(JSAOnEventListener<DialogEvent> listener) {
            return mListener.isListenerRegistered(listener);
        }

        @Override
        public boolean registerListener(JSAOnEventListener<DialogEvent> listener) {
            return mListener.registerListener(listener);
        }

        @Override
        public boolean registerListener(JSAOnEventListener<DialogEvent> listener, boolean weakReference) {
            return mListener.registerListener(listener, weakReference);
        }

        @Override
        public boolean unregisterListener(JSAOnEventListener<DialogEvent> listener) {
            return mListener.unregisterListener(listener);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            mListener.onEvent(new DialogEvent(mController, mEventType));
        }
    }

    /**
     * State shared by reference between Builder and Controller, so values set on the Builder are
     * the ones the Controller reads.
     */
    protected static class BuilderParams {
        protected View view;
        protected String startingFileName;
        protected String filePathRoot;
        protected ClickHandler saveClickHandler;
        protected ClickHandler cancelClickHandler;
        protected Context context;
    }

    /**
     * Builder for the dialog
     * @see Controller
     */
    public static class Builder extends AlertDialog.Builder {

        protected BuilderParams mBuilderParams = new BuilderParams();

        public Builder(Context context, String filePathRoot) {
            super(context);
            mBuilderParams.context = context;
            mBuilderParams.filePathRoot = filePathRoot;
            initialiseDefaultProperties();
        }


        /**
         * Runs from the constructor, so title, both buttons and the inflated view are in place
         * before any caller setting; the handlers are created here, which the Controller later
         * relies on.
         */
        protected void initialiseDefaultProperties() {
            setTitle(R.string.JSASaveFileDialog_title);

            mBuilderParams.saveClickHandler = new ClickHandler(DialogEvent.EVENT_SAVE);
            mBuilderParams.cancelClickHandler = new ClickHandler(DialogEvent.EVENT_CANCEL);
            setPositiveButton(R.string.JSASaveFileDialog_save, mBuilderParams.saveClickHandler);
            setNegativeButton(android.R.string.cancel, mBuilderParams.cancelClickHandler);

            mBuilderParams.view = LayoutInflater.from(mBuilderParams.context)
                    .inflate(R.layout.jsa__save_file_dialog, null);
            setView(mBuilderParams.view);
        }


        public Builder addCancelClickHandler(JSAOnEventListener<DialogEvent> onEventListener) {
            // The handlers are only null if a subclass overrides initialiseDefaultProperties
            // without creating them; then the listener is dropped.
            if (mBuilderParams.cancelClickHandler == null) {
                return this;
            }
            mBuilderParams.cancelClickHandler.registerListener(onEventListener);

            return this;
        }

        public Builder addSaveClickHandler(JSAOnEventListener<DialogEvent> onEventListener) {
            if (mBuilderParams.saveClickHandler == null) {
                return this;
            }
            mBuilderParams.saveClickHandler.registerListener(onEventListener);

            return this;
        }


        /**
         * Only used when the Controller is built, so it has effect only if called before create().
         */
        public Builder setStartingFileName(String fileName) {
            mBuilderParams.startingFileName = fileName;
            return this;
        }

        @Override
        public AlertDialog create() {
            AlertDialog dialog = super.create();

            // The Controller is built from the finished dialog and registered with both handlers;
            // a Save click then reaches it and it dismisses the dialog.
            Controller controller = new Controller(dialog, mBuilderParams);
            addCancelClickHandler(controller);
            addSaveClickHandler(controller);

            // Handlers get the Controller after the listeners are added, so every DialogEvent
            // fired from then on carries it.
            mBuilderParams.cancelClickHandler.setController(controller);
            mBuilderParams.saveClickHandler.setController(controller);
            return dialog;
        }
    }

    /**
     * Keeps the filename field, overwrite warning and Save button in step, and closes the dialog
     * in response to DialogEvents.
     */
    public static class Controller
            implements JSAOnEventListener<DialogEvent>,
            TextView.OnEditorActionListener,
            TextWatcher {

        protected AlertDialog mDialog;
        protected BuilderParams mBuilderParams;

        /** Text view to display the filename warning */
        protected TextView mOverwriteTextView;
        protected EditText mEditText;

        public Controller(AlertDialog dialog, BuilderParams builderParams) {
            mDialog = dialog;
            mBuilderParams = builderParams;
            // The warning view is looked up before the text listener is added, because setText
            // below already fires afterTextChanged and so updateView.
            mOverwriteTextView = (TextView) mBuilderParams.view.findViewById(R.id.overwrite_textview);

            mEditText = (EditText) mBuilderParams.view.findViewById(R.id.filename_edittext);
            mEditText.addTextChangedListener(this);
            mEditText.setText(mBuilderParams.startingFileName);
            mEditText.setOnEditorActionListener(this);

            // At this point the dialog has not been shown, so the positive button does not exist
            // yet and updateView skips enabling it; updateView runs again once the dialog is shown.
            updateView();
            mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    updateView();
                }
            });
        }

        public AlertDialog getDialog() {
            return mDialog;
        }


        /**
         * Refreshes the dialog window with the current data
         */
        protected void updateView() {

            // Example: empty text hides the warning and disables Save; "notes.txt" that exists
            // under the root shows the warning and enables Save; a name not found hides the
            // warning and enables Save.
            String fileName = mEditText.getText().toString();

            boolean isFilenameValid = true;

            if(fileName == null || fileName.equals("")) {
                isFilenameValid = false;
            }

            boolean fileExists = JSAFileUtil.exists(mBuilderParams.filePathRoot, fileName);

            // The warning shows only when the name is non-empty and the file exists.
            mOverwriteTextView.setVisibility(
                    !fileExists || !isFilenameValid ?
                            View.GONE :
                            View.VISIBLE
            );

            Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if(button != null) {
                button.setEnabled(isFilenameValid);
            }
        }

        @Override
        public void onEvent(DialogEvent event) {
            // Types are compared by value with the two constants; any other type is ignored.
            if(event.getType().equals(DialogEvent.EVENT_SAVE)) {
                onSaveClick();
            }
            else if(event.getType().equals(DialogEvent.EVENT_CANCEL)) {
                onCancelClick();
            }
        }

        /**
         * Pressing "done" on the keyboard triggers the OK button functionality
         */
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Done with a non-empty name fires the Save handler, so all Save listeners run and the
            // Controller dismisses the dialog; returning false leaves the key for default handling
            // as well.
            if(actionId == EditorInfo.IME_ACTION_DONE && !getFileName().equals("")) {
                mBuilderParams.saveClickHandler.onEvent();
            }

            return false;
        }

        protected void onSaveClick() {
            // Dismiss, not cancel, so a cancel listener on the dialog runs only for Cancel.
            mDialog.dismiss();
        }


        protected void onCancelClick() {
            mDialog.cancel();
        }


        /**
         * Gets the filepath that was selected by the user
         */
        public String getFullFilePath() {
            // Joins the root given to the Builder with the current text in the field, so it
            // reflects edits up to the moment it is called.
            return JSAFileUtil.buildPath(
                    mBuilderParams.filePathRoot,
                    getFileName()
            );
        }

        /**
         * Gets the filename that was selected by the user
         */
        public String getFileName() {
            return mEditText.getText().toString();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Runs on every edit, including the initial setText in the constructor.
         */
        @Override
        public void afterTextChanged(Editable s) {
            updateView();
        }
    }
}
