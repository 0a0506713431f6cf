/*
 * Shows a dialog with a title and an optional block of text whose links can be tapped, with an
 * optional gravity. Text set before the dialog is created is held in fields and applied when
 * onCreate inflates the view; text set later goes straight to the TextView. The static create
 * methods build the dialog directly, while the nested DialogFragment stores title, text, gravity
 * and configurator as arguments and rebuilds the dialog from them. A gravity of 0 means "leave the
 * TextView's own gravity".
 */
package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * A dialog that shows a block of text, with optional gravity.
 */
public class JSATextDialog extends JSADialog {
    /**
     * Null until onCreate runs; setText uses this to decide whether to update the view now or
     * wait.
     */
    protected TextView mTextView;
    protected CharSequence mText;
    /**
     * 0 means no gravity is applied; any other value is passed to setGravity.
     */
    protected int mTextGravity;

    protected JSATextDialog(Context context) {
        super(context);
    }

    protected JSATextDialog(Context context, int theme) {
        super(context, theme);
    }

    protected JSATextDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    protected JSATextDialog(
            Context context,
            boolean cancelable,
            DialogInterface.OnCancelListener cancelListener,
            DialogConfigurator dialogConfigurator) {
        super(context, cancelable, cancelListener, dialogConfigurator);
    }


    /**
     * Create a new JSA text dialog, that has been constructed with a custom theme constant
     */
    public static JSATextDialog create(Context context, int theme, String title){
        JSATextDialog dialog = new JSATextDialog(context, theme);
        dialog.setTitle(title);

        return dialog;
    }


    /**
     * Create a JSA text dialog with no message.
     */
    public static JSATextDialog create(Context context, String title){
        JSATextDialog dialog = new JSATextDialog(context);
        dialog.setTitle(title);

        return dialog;
    }


    /**
     * Create a new JSA text dialog with a title and text.
     */
    public static JSATextDialog create(Context context, String title, CharSequence text){
        JSATextDialog dialog = new JSATextDialog(context);
        dialog.setTitle(title);
        dialog.setText(text);
        return dialog;
    }

    /**
     * Both title and text are parsed from HTML with Html.fromHtml, so markup such as links becomes
     * styled text that the link movement method makes clickable.
     */
    public static JSATextDialog createFromHtml(Context context, String title, String text) {
        JSATextDialog dialog = new JSATextDialog(context);
        dialog.setTitle(Html.fromHtml(title));
        dialog.setText(Html.fromHtml(text));
        return dialog;
    }

    /**
     * Create a new cancelable JSA text dialog with a title, text and a dialog configurator.
     */
    public static JSATextDialog create(Context context, String title, CharSequence text, DialogConfigurator dialogConfigurator){
        // Passes cancelable true with no cancel listener, so only the configurator is custom.
        JSATextDialog dialog = new JSATextDialog(context, true, null, dialogConfigurator);
        dialog.setTitle(title);
        dialog.setText(text);

        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Create our custom content view
        final LayoutInflater inflater = LayoutInflater.from(this.getContext());
        // Inflated with no parent, since setView below attaches it to the dialog.
        final View view = inflater.inflate(R.layout.jsa__text_dialog, null);

        mTextView = (TextView) view.findViewById(R.id.textview);
        // Link movement lets link spans in the text, such as those from createFromHtml, respond to
        // taps.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Applies text and gravity stored by setText calls made before onCreate.
        if (mText != null) {
            mTextView.setText(mText);
        }
        if (mTextGravity != 0) {
            mTextView.setGravity(mTextGravity);
        }
        // Null text hides the view, so a dialog made with only a title shows no empty text block.
        mTextView.setVisibility(mText != null ? View.VISIBLE : View.GONE);

        // The view is set before super.onCreate runs, so it is already in place during the
        // superclass's creation step.
        setView(view);


        super.onCreate(savedInstanceState);
    }

    public JSATextDialog setText(CharSequence text) {
        // Passes gravity 0, so any gravity already applied to the view stays in effect.
        return setText(text, 0);
    }

    public CharSequence getText() {
        return mText;
    }

    public JSATextDialog setText(CharSequence text, int textGravity) {
        // Text equal to the current text returns at once, leaving both text and stored gravity
        // unchanged; JSAObjectUtil.equals is used so null can be compared.
        if(JSAObjectUtil.equals(text, mText)) {
            return this;
        }
        mText = text;
        mTextGravity = textGravity;
        // Before onCreate only the fields are updated; onCreate applies them later.
        if (mTextView == null) {
            return this;
        }

        mTextView.setText(text);
        if (mTextGravity != 0) {
            mTextView.setGravity(mTextGravity);
        }
        mTextView.setVisibility(mText != null ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * Fragment form of the dialog, built only from its arguments so the dialog can be made again
     * from them.
     */
    public static class DialogFragment extends JSADialog.DialogFragment<DialogConfigurator> {
        private static final String TEXT = "text";
        private static final String TEXT_GRAVITY = "text_gravity";

        /**
         * Each overload chains to the four-argument create, filling in null text, a null
         * configurator and gravity 0 as needed.
         */
        public static DialogFragment create(Context context, int titleRes) {
            return create(context.getString(titleRes));
        }

        public static DialogFragment create(String title) {
            return create(title, null);
        }

        public static DialogFragment create(Context context, int titleRes, int textRes) {
            return create(context.getString(titleRes), context.getString(textRes));
        }

        public static DialogFragment create(String title, CharSequence text) {
            return create(title, text, null, 0);
        }
        public static DialogFragment create(String title, CharSequence text, int textGravity) {
            return create(title, text, null, textGravity);
        }
        public static DialogFragment create(Context context, int titleRes, int textRes, DialogConfigurator dialogConfigurator) {
            return create(context.getString(titleRes), context.getString(textRes), dialogConfigurator, 0);
        }

        public static DialogFragment create(String title, CharSequence text, DialogConfigurator dialogConfigurator) {
            return create(title, text, dialogConfigurator, 0);
        }
        public static DialogFragment create(String title, CharSequence text, DialogConfigurator dialogConfigurator, int textGravity) {
            DialogFragment dialogFragment = new DialogFragment();
            dialogFragment.putArgumentTitle(title);
            // Text may be null here; onCreateDialogInternal then skips setText, leaving the text
            // view hidden.
            dialogFragment.putArgumentCharSequence(TEXT, text);
            dialogFragment.putArgumentInt(TEXT_GRAVITY, textGravity);
            dialogFragment.putArgumentDialogConfigurator(dialogConfigurator);

            return dialogFragment;
        }

        @Override
        public JSADialog onCreateDialogInternal(Bundle savedInstanceState) {
            final int theme = getArgumentTheme();
            final String title = getArgumentTitle();
            final CharSequence text = getArgumentCharSequence(TEXT, null);
            // Read back with default 0, so a missing value means no gravity.
            final Integer textGravity = getArgumentInt(TEXT_GRAVITY, 0);

            final JSATextDialog dialog;
            // Theme 0 means no custom theme, so the plain constructor is used.
            if (theme != 0) {
                dialog = JSATextDialog.create(getActivity(), theme, title);
            }
            else {
                dialog = JSATextDialog.create(getActivity(), title);
            }
            if (text != null) {
                dialog.setText(text, textGravity);
            }
            return dialog;
        }

        @Override
        public JSATextDialog getDialog() {
            // The cast holds because onCreateDialogInternal above always builds a JSATextDialog.
            return (JSATextDialog) super.getDialog();
        }
    }
}
