/*
 * Builds a dialog with a single text field from an inflated layout, plus a configurator that ties
 * the field to the dialog's buttons and a fragment that rebuilds the dialog from stored arguments.
 * Setters called before creation only store values in fields. Later, onCreate inflates the layout,
 * copies those values onto the EditText, installs a DefaultTextInputDialogConfigurator when none
 * was given, and runs the configurator's onCreate after the base creation. Setters called after
 * creation write both the field and the live view. The empty-string flag is shared state: the
 * configurator reads it both to enable the positive button and to accept the keyboard's done
 * action.
 */
package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.widget.JSAClearableEditText;

public class JSATextInputDialog extends JSADialog {
    
    /**
     * Adds a hook to the base configurator that the dialog calls at the end of its own onCreate,
     * once the text field exists.
     */
    public static interface TextInputDialogConfigurator extends DialogConfigurator {
        
        public void onCreate(JSATextInputDialog dialog);
    }
    
    /**
     * Keeps the positive button disabled while the field is empty, unless empty input is
     * permitted, and treats the keyboard's done action as a positive click.
     */
    public static class DefaultTextInputDialogConfigurator extends DecisionDialogConfigurator implements TextInputDialogConfigurator {
        
        private static final long serialVersionUID = -145428351711271871L;
        
        
        public DefaultTextInputDialogConfigurator() {
            super();
        }
        
        public DefaultTextInputDialogConfigurator(Context context, int posButtonTextId, int negButtonTextId) {
            super(context, posButtonTextId, negButtonTextId);
        }
        
        public DefaultTextInputDialogConfigurator(String posButtonText, String negButtonText) {
            super(posButtonText, negButtonText);
        }
        
        @Override
        public void configure(JSADialog dialog) {
            
            // The cast requires that this configurator is attached to a JSATextInputDialog; any
            // other dialog type throws ClassCastException here.
            final JSATextInputDialog textInputDialog = (JSATextInputDialog)dialog;
            
            //set listener for ime done
            textInputDialog.mInputTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // Only the done action counts, and only when the text is non-empty or the
                    // empty string is permitted. For example, with an empty field and the flag
                    // false, the action is ignored and nothing happens.
                    if(actionId == EditorInfo.IME_ACTION_DONE && (textInputDialog.mEmptyStringPermitted
                            || textInputDialog.mInputTextView.getText().toString().length() != 0)) {
                        InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        // Hides the soft keyboard from the field's window before the positive
                        // click is handled.
                        imm.hideSoftInputFromWindow(textInputDialog.mInputTextView.getWindowToken(), 0);
                        onPositiveButtonClick(textInputDialog);
                    }
                    
                    // Returning false leaves the action unconsumed, so the editor's default
                    // handling still runs after this listener.
                    return false;
                }
            });
            
            //adding text change for button enable/disable
            textInputDialog.mInputTextView.addTextChangedListener(new TextWatcher() {
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Re-evaluates the positive button on every edit, so typing the first
                    // character enables it and deleting the last one disables it again.
                    updateDialogView(textInputDialog);
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            
            // Sets the initial button state from whatever text is already in the field, before the
            // base configuration runs.
            updateDialogView(textInputDialog);
            
            super.configure(dialog);
        }
        
        @Override
        public void onCreate(JSATextInputDialog dialog) {
            
            // Re-applies the button state after the dialog's own creation. Because
            // updateDialogView does nothing while getButton returns null, this call covers the
            // case where the button did not exist at an earlier call.
            updateDialogView(dialog);
        }
        
        protected void updateDialogView(JSATextInputDialog dialog) {
            
            // With empty input permitted, the button is never touched here, so it keeps whatever
            // enabled state it already has.
            if(dialog.mEmptyStringPermitted) {
                return;
            }else{
                Button posButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if(posButton != null) {
                    //will update the positive buttons state (disabled for no string, and enabled for string)
                    posButton.setEnabled(dialog.mInputTextView.getText().toString().length() != 0);
                }
            }
        }
    }
    
    /**
     * Null until onCreate inflates the layout; the setters and getText check it to decide whether
     * to write to the view or only to the stored fields.
     */
    protected EditText mInputTextView;
    protected String mHint;
    /**
     * For mImeOptions, mInputType and mMaxLines, zero means unset: onCreate skips applying it, so
     * the field keeps the value from the layout.
     */
    protected int mImeOptions;
    protected int mInputType;
    protected String mText;
    /**
     * Single-line is on by default and, unlike the other options, is always applied in onCreate.
     */
    protected boolean mSingleLine = true;
    protected int mMaxLines;
    /**
     * Null means onCreate leaves the field's filters as inflated.
     */
    protected InputFilter[] mFilters;
    /**
     * False by default, so the positive button starts disabled on an empty field.
     */
    protected boolean mEmptyStringPermitted;
    protected int mTextClearMode = JSAClearableEditText.CLEAR_MODE_EDITING;
    
    protected JSATextInputDialog(Context context) {
        super(context);
    }
    
    protected JSATextInputDialog(Context context, int theme) {
        super(context, theme);
    }
    
    protected JSATextInputDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }
    
    /**
     * Always cancelable with no cancel listener; the given configurator takes the place of the
     * default one that onCreate would otherwise install.
     */
    protected JSATextInputDialog(Context context, TextInputDialogConfigurator dialogConfigurator) {
        super(context, true, null, dialogConfigurator);
    }
    
    /**
     * Each factory sets its values before the view exists, so they are only stored in fields and
     * take effect when onCreate runs.
     */
    public static JSATextInputDialog create(Context context, int theme, String title) {
        
        JSATextInputDialog inputDialog = new JSATextInputDialog(context, theme);
        inputDialog.setTitle(title);
        
        return inputDialog;
    }
    
    public static JSATextInputDialog create(Context context, String title) {
        
        JSATextInputDialog inputDialog = new JSATextInputDialog(context);
        inputDialog.setTitle(title);
        
        return inputDialog;
    }
    
    public static JSATextInputDialog create(Context context, String title, String inputText, String hintText) {
        
        JSATextInputDialog inputDialog = new JSATextInputDialog(context);
        inputDialog.setTitle(title);
        inputDialog.setText(inputText);
        inputDialog.setHint(hintText);
        
        return inputDialog;
    }
    
    public static JSATextInputDialog create(Context context, String title, String inputText, String hintText, int inputType) {
        
        JSATextInputDialog inputDialog = new JSATextInputDialog(context);
        inputDialog.setTitle(title);
        inputDialog.setText(inputText);
        inputDialog.setHint(hintText);
        inputDialog.setInputType(inputType);
        
        return inputDialog;
    }
    
    public static JSATextInputDialog create(Context context, String title, String inputText, String hintText, int inputType, int imeOptions) {
        
        JSATextInputDialog inputDialog = new JSATextInputDialog(context);
        inputDialog.setTitle(title);
        inputDialog.setText(inputText);
        inputDialog.setHint(hintText);
        inputDialog.setInputType(inputType);
        inputDialog.setImeOptions(imeOptions);
        
        return inputDialog;
    }
    
    public static JSATextInputDialog create(Context context, String title, TextInputDialogConfigurator dialogConfigurator) {
        
        JSATextInputDialog inputDialog = new JSATextInputDialog(context, dialogConfigurator);
        inputDialog.setTitle(title);
        
        return inputDialog;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        //adding view and its components
        EditText editText;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with a null parent, so the view is attached only through setView below.
        View dialogView = inflater.inflate(R.layout.jsa__text_input_dialog, null);
        
        editText = (EditText)dialogView.findViewById(R.id.input_edittext);
        mInputTextView = editText;
        
        //checking for the appropriate fields
        JSAClearableEditText clearableEditText = null;
        // The clear mode is applied only when the layout's field is a JSAClearableEditText;
        // otherwise the stored mode has no effect.
        if(mInputTextView instanceof JSAClearableEditText) {
            clearableEditText = (JSAClearableEditText)mInputTextView;
        }
        
        //setting up the view
        if(mImeOptions != 0) {
            editText.setImeOptions(mImeOptions);
        }
        if(mInputType != 0) {
            editText.setInputType(mInputType);
        }
        if(mText != null) {
            editText.setText(mText);
        }
        if(mHint != null) {
            editText.setHint(mHint);
        }
        editText.setSingleLine(mSingleLine);
        if(mMaxLines != 0) {
            editText.setMaxLines(mMaxLines);
        }
        if(mFilters != null) {
            editText.setFilters(mFilters);
        }
        if(clearableEditText != null) {
            clearableEditText.setClearMode(mTextClearMode);
        }
        
        // Set before the base onCreate runs, so the content is in place during the base creation.
        setView(dialogView);
        
        //adding default implementation
        if(getDialogConfigurator() == null) {
            // A dialog created without a configurator gets the default one, so
            // getDialogConfigurator is not null by the final call below.
            setDialogConfigurator(new DefaultTextInputDialogConfigurator());
        }
        
        super.onCreate(savedInstanceState);
        
        // Runs last, after the base creation, so the configurator acts on the dialog once the base
        // class has finished its own setup.
        getDialogConfigurator().onCreate(this);
    }
    
    public String getText() {
        // Before onCreate this returns the stored text, possibly null. Afterwards it returns the
        // live contents of the field, which can differ from mText because typing does not write
        // back to the field.
        if(mInputTextView == null) {
            return mText;
        }else{
            return mInputTextView.getText().toString();
        }
    }
    
    @Override
    protected TextInputDialogConfigurator getDialogConfigurator() {
        // The cast holds for configurators installed through this class's constructor and
        // onCreate; a configurator of another type set through the base class would throw
        // ClassCastException here.
        return (TextInputDialogConfigurator)super.getDialogConfigurator();
    }
    
    public JSATextInputDialog setImeOptions(int imeOptions) {
        // Each setter returns early when the value is unchanged. Otherwise it stores the value
        // and, once the view exists, also applies it to the view, returning this for chaining.
        if(imeOptions == mImeOptions) {
            return this;
        }
        mImeOptions = imeOptions;
        if(mInputTextView != null) {
            mInputTextView.setImeOptions(imeOptions);
        }
        
        return this;
    }
    
    public JSATextInputDialog setInputType(int inputType) {
        if(inputType == mInputType) {
            return this;
        }
        mInputType = inputType;
        if(mInputTextView != null) {
            mInputTextView.setInputType(inputType);
        }
        
        return this;
    }
    
    public JSATextInputDialog setHint(String hint) {
        if(JSAObjectUtil.equals(hint, mHint)) {
            return this;
        }
        mHint = hint;
        if(mInputTextView != null) {
            mInputTextView.setHint(hint);
        }
        
        return this;
    }
    
    public JSATextInputDialog setText(String text) {
        if(JSAObjectUtil.equals(text, mText)) {
            return this;
        }
        // Before creation only the stored value changes; afterwards the field's contents are
        // replaced, discarding what the user typed.
        mText = text;
        if(mInputTextView != null) {
            mInputTextView.setText(text);
        }
        
        return this;
    }
    
    public JSATextInputDialog setSingleLine(boolean singleLine) {
        if(singleLine == mSingleLine) {
            return this;
        }
        mSingleLine = singleLine;
        if(mInputTextView != null) {
            mInputTextView.setSingleLine(singleLine);
        }
        
        return this;
    }
    
    public JSATextInputDialog setEmptyStringPermitted(boolean emptyStringPermitted) {
        if(emptyStringPermitted == mEmptyStringPermitted) {
            return this;
        }
        // Only the flag changes. The positive button is recomputed on the next text change or on
        // the configurator's onCreate, while the done action reads the flag afresh each time.
        mEmptyStringPermitted = emptyStringPermitted;
        
        return this;
    }
    
    public JSATextInputDialog setMaxLines(int maxLines) {
        // Zero is stored like any other value, but if it is set before creation, onCreate treats
        // it as unset and never applies it.
        if(maxLines == mMaxLines) {
            return this;
        }
        mMaxLines = maxLines;
        if(mInputTextView != null) {
            mInputTextView.setMaxLines(maxLines);
        }
        
        return this;
    }
    
    public JSATextInputDialog setFilters(InputFilter[] filters) {
        // Compared by reference, so a new array holding the same filters is still stored and
        // applied.
        if(filters == mFilters) {
            return this;
        }
        mFilters = filters;
        if(mInputTextView != null) {
            mInputTextView.setFilters(filters);
        }
        
        return this;
    }
    
    public JSATextInputDialog setMaxLength(int maxLength) {
        // Builds a fresh array on every call, so it always passes the check in setFilters and
        // replaces any filters set earlier; for example, setMaxLength(20) leaves a single
        // LengthFilter of 20.
        return setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(maxLength)
        });
    }
    
    public JSATextInputDialog setClearMode(int mode) {
        if(mode == mTextClearMode) {
            return this;
        }
        mTextClearMode = mode;
        // The mode is stored even when the view is missing or not clearable; a null view fails
        // this check, and onCreate applies the stored mode later.
        if(!(mInputTextView instanceof JSAClearableEditText)) {
            return this;
        }
        ((JSAClearableEditText)mInputTextView).setClearMode(mode);
        
        return this;
    }
    
    @Override
    public JSATextInputDialog addButtonClickHandler(JSAOnEventListener<DialogEvent> listener) {
        // Narrows the return type so chained calls can continue with the text input setters.
        return (JSATextInputDialog)super.addButtonClickHandler(listener);
    }
    
    /**
     * Keeps the dialog's options as fragment arguments and builds a new dialog from them each time
     * onCreateDialogInternal runs.
     */
    public static class DialogFragment extends JSADialog.DialogFragment<TextInputDialogConfigurator> {
        
        private static final String TEXT = "text";
        private static final String HINT = "hint";
        private static final String INPUT_TYPE = "input_type";
        private static final String IME_OPTIONS = "ime_options";
        
        /**
         * The shorter overloads pass null for text and hint and 0 for input type and IME options,
         * values that onCreateDialogInternal treats as unset.
         */
        public static DialogFragment create(String title) {
            return DialogFragment.create(title, (String)null);
        }
        
        public static DialogFragment create(String title, String text) {
            return DialogFragment.create(title, text, null);
        }

        public static DialogFragment create(String title, String text, String hint) {
            return DialogFragment.create(title, text, hint, 0);
        }
        
        public static DialogFragment create(String title, String text, String hint, int inputType) {
            return DialogFragment.create(title, text, hint, inputType, 0);
        }
        
        public static DialogFragment create(String title, String text, String hint, int inputType, int imeOption) {
            DialogFragment newFragment = new DialogFragment();
            newFragment.putArgumentTitle(title);
            newFragment.putArgumentString(TEXT, text);
            newFragment.putArgumentString(HINT, hint);
            newFragment.putArgumentInt(INPUT_TYPE, inputType);
            newFragment.putArgumentInt(IME_OPTIONS, imeOption);
            
            return newFragment;
        }
        
        public static DialogFragment create(String title, TextInputDialogConfigurator configurator) {
            DialogFragment newFragment = new DialogFragment();
            newFragment.putArgumentTitle(title);
            newFragment.putArgumentDialogConfigurator(configurator);
            
            return newFragment;
        }
        
        @Override
        public JSADialog onCreateDialogInternal(Bundle savedInstanceState) {
            
            //getting values from bundle
            int theme = getArgumentTheme();
            String title = getArgumentTitle();
            String text = getArgumentString(TEXT, null);
            String hint = getArgumentString(HINT, null);
            int inputType = getArgumentInt(INPUT_TYPE, 0);
            int imeOptions = getArgumentInt(IME_OPTIONS, 0);
            
            //creating dialog
            JSATextInputDialog dialog;
            // A zero theme selects the factory that takes no theme argument.
            if(theme != 0) {
                dialog = JSATextInputDialog.create(getActivity(), theme, title);
            }else{
                dialog = JSATextInputDialog.create(getActivity(), title);
            }
            
            //setting options
            if(text != null) {
                // Only non-default values are passed on, so an unset option leaves the
                // corresponding field untouched in onCreate.
                dialog.setText(text);
            }
            if(hint != null) {
                dialog.setHint(hint);
            }
            if(inputType != 0) {
                dialog.setInputType(inputType);
            }
            if(imeOptions != 0) {
                dialog.setImeOptions(imeOptions);
            }
            
            return dialog;
        }
        
        @Override
        public JSATextInputDialog getDialog() {
            // The cast succeeds when the base returns the JSATextInputDialog built above; any
            // other dialog type throws ClassCastException.
            return (JSATextInputDialog)super.getDialog();
        }
        
    }

}
