package nz.co.meldavia.android.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.io.Serializable;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAEvent;

/**
 * {@link AlertDialog} that reports button clicks as {@link JSADialog.DialogEvent DialogEvents} to its registered listeners.
 * <p/>
 * <b>Use {@link JSADialog.DialogFragment JSADialog.DialogFragment} to display the Dialog instead of using {@link JSADialog} directly.</b>
 * <p/>
 * The buttons of the Dialog are set up by a {@link JSADialog.DialogConfigurator DialogConfigurator}; if none is set,
 * a {@link DefaultDialogConfigurator} is used.
 *
 * @see DialogFragment
 * @see DefaultDialogConfigurator
 * @see DecisionDialogConfigurator
 */
public abstract class JSADialog extends AlertDialog implements JSAICompositeEventListener<JSADialog.DialogEvent> {

    /**
     * DEBUG flag for this class.
     */
    private static final boolean DEBUG = false;

    private JSACompositeEventListener<DialogEvent> mListener = new JSACompositeEventListener<JSADialog.DialogEvent>();

    private DialogConfigurator mDialogConfigurator;

    /**
     * Initializes a new instance of the {@link JSADialog} class.
     *
     * @param context The Context this is running in.
     */
    protected JSADialog(Context context) {
        super(context);
    }

    /**
     * Initializes a new instance of the {@link JSADialog} class.
     *
     * @param context The Context this is running in.
     * @param theme   The theme for the dialog.
     */
    protected JSADialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Initializes a new instance of the {@link JSADialog} class.
     *
     * @param context    The context.
     * @param cancelable Indicates whether the dialog is cancelable or not.
     * @param cancelListener object
     */
    protected JSADialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Initializes a new instance of the {@link JSADialog} class.
     *
     * @param context    The context.
     * @param cancelable Indicates whether the dialog is cancelable or not.
     * @param cancelListener object
     * @param dialogConfigurator object
     */
    protected JSADialog(Context context, boolean cancelable, OnCancelListener cancelListener, DialogConfigurator dialogConfigurator) {
        super(context, cancelable, cancelListener);
        mDialogConfigurator = dialogConfigurator;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (mDialogConfigurator != null) {
            mDialogConfigurator.configure(this);
        } else {
            (new DefaultDialogConfigurator()).configure(this);
        }
        // The configurator must add its buttons before AlertDialog.onCreate builds the button
        // views; buttons set afterwards would not appear. With no configurator, a
        // DefaultDialogConfigurator is used on every create.
        super.onCreate(savedInstanceState);
    }

    /**
     * Adds a {@link DialogEvent} handler to this {@link JSADialog}.
     *
     * @param listener Action that will handle the event
     * @return This {@link JSADialog} instance
     */
    public JSADialog addButtonClickHandler(JSAOnEventListener<JSADialog.DialogEvent> listener) {
        mListener.registerListener(listener);
        return this;
    }

    @Override
    public boolean isListenerRegistered(JSAOnEventListener<JSADialog.DialogEvent> listener) {
        return mListener.isListenerRegistered(listener);
    }

    @Override
    public boolean registerListener(JSAOnEventListener<JSADialog.DialogEvent> listener) {
        return mListener.registerListener(listener);
    }

    @Override
    public boolean registerListener(JSAOnEventListener<JSADialog.DialogEvent> listener, boolean weakReference) {
        return mListener.registerListener(listener, weakReference);
    }

    @Override
    public boolean unregisterListener(JSAOnEventListener<JSADialog.DialogEvent> listener) {
        return mListener.unregisterListener(listener);
    }

    protected JSACompositeEventListener<DialogEvent> getListener() {
        return mListener;
    }

    protected DialogConfigurator getDialogConfigurator() {
        return mDialogConfigurator;
    }

    protected void setDialogConfigurator(DialogConfigurator dialogConfigurator) {
        mDialogConfigurator = dialogConfigurator;
    }


    /**
     * DialogEvent Event Arguments class.
     *
     * @see JSADialog
     * @see DialogFragment
     */
    public static class DialogEvent extends JSAEvent {
        // event type constants
        public static final int EVENT_TYPE_POSITIVE = 0;
        public static final int EVENT_TYPE_NEGATIVE = 1;
        public static final int EVENT_TYPE_NEUTRAL = 2;
        public static final int EVENT_TYPE_CANCEL = 3;
        // legacy event type strings
        @Deprecated
        public static final String EVENT_OK = "ok";
        @Deprecated
        public static final String EVENT_CANCEL = "cancel";
        @Deprecated
        public static final String EVENT_NEUTRAL = "neutral";
        // event data
        @Deprecated
        private final JSADialog mDialog;
        private final int mEventType;
        @Deprecated
        private final String mLegacyType;

        protected DialogEvent(@Nullable JSADialog dialog, int eventType, @NonNull String legacyType) {
            super();
            mDialog = dialog;
            mEventType = eventType;
            mLegacyType = legacyType;
        }

        @Deprecated
        @Nullable
        public JSADialog getDialog() {
            return mDialog;
        }

        @Deprecated
        @NonNull
        public String getType() {
            return mLegacyType;
        }

        public int getEventType() {
            return mEventType;
        }

        public boolean isPositive() {
            return mEventType == EVENT_TYPE_POSITIVE;
        }

        public boolean isNegative() {
            return mEventType == EVENT_TYPE_NEGATIVE;
        }

        public boolean isNeutral() {
            return mEventType == EVENT_TYPE_NEUTRAL;
        }

        public boolean isCancel() {
            return mEventType == EVENT_TYPE_CANCEL;
        }

    }

    /**
     * Receives the id and data set on the DialogFragment along with each event, so one activity
     * can tell several dialogs apart.
     */
    public interface DialogFragmentEventListener {
        void onDialogEvent(int dialogID, Serializable data, DialogEvent event);
    }

    /**
     * {@link android.support.v4.app.DialogFragment} implementation for {@link JSADialog} and subclasses.
     * Simplifies setting up and accessing Dialogs using Fragments.
     *
     * @param <C> Serializable {@link JSADialog.DialogConfigurator}
     */
    public static abstract class DialogFragment<C extends DialogConfigurator> extends android.support.v4.app.DialogFragment {

        /**
         * Default tag name to identify this DialogFragment.
         */
        public static final String DEFAULT_FRAGMENT_TAG = "dialog";
        protected static final String DIALOG_ID = "dialog_id";
        protected static final String DIALOG_DATA = "dialog_data";
        protected static final String DIALOG_PERFORM_CALLBACK = "dialog_perform_callback";
        protected static final String ARGUMENT_TITLE = "title";
        protected static final String ARGUMENT_DIALOG_CONFIGURATOR = "dialog_configurator";
        protected static final String ARGUMENT_THEME = "theme";
        protected static final String ARGUMENT_CANCELABLE = "cancelable";
        protected static final String ARGUMENT_INVERSE_BACKGROUND_FORCED = "inverse_background_forced";

        public DialogFragment<C> setId(int dialogId) {
            putArgumentInt(DIALOG_ID, dialogId);
            return this;
        }

        public DialogFragment<C> setData(Serializable dialogData) {
            putArgumentSerializable(DIALOG_DATA, dialogData);
            return this;
        }

        public <F extends FragmentActivity & DialogFragmentEventListener> void showAllowingStateLoss(F fragmentActivity) {
            showInternal(fragmentActivity, DEFAULT_FRAGMENT_TAG, true, true);
        }

        public <F extends FragmentActivity & DialogFragmentEventListener> void showAllowingStateLoss(F fragmentActivity, String tag) {
            if (tag == null) {
                throw new IllegalArgumentException();
            }
            showInternal(fragmentActivity, tag, true, true);
        }

        public <F extends FragmentActivity & DialogFragmentEventListener> void show(F fragmentActivity) {
            showInternal(fragmentActivity, DEFAULT_FRAGMENT_TAG, false, true);
        }

        public <F extends FragmentActivity & DialogFragmentEventListener> void show(F fragmentActivity, String tag) {
            if (tag == null) {
                throw new IllegalArgumentException();
            }
            showInternal(fragmentActivity, tag, false, true);
        }

        public void showAllowingStateLossNoCallback(FragmentActivity fragmentActivity) {
            showInternal(fragmentActivity, DEFAULT_FRAGMENT_TAG, true, false);
        }

        public void showAllowingStateLossNoCallback(FragmentActivity fragmentActivity, String tag) {
            if (tag == null) {
                throw new IllegalArgumentException();
            }
            showInternal(fragmentActivity, tag, true, false);
        }

        public void showNoCallback(FragmentActivity fragmentActivity) {
            showInternal(fragmentActivity, DEFAULT_FRAGMENT_TAG, false, false);
        }

        public void showNoCallback(FragmentActivity fragmentActivity, String tag) {
            if (tag == null) {
                throw new IllegalArgumentException();
            }
            showInternal(fragmentActivity, tag, false, false);
        }

        protected void showInternal(FragmentActivity fragmentActivity, String tag, boolean isStateSavedAllowed, boolean isEventCallbackEnabled) {
            if (tag == null) {
                throw new IllegalArgumentException();
            }
            // The callback flag is written into the arguments before the transaction, so it
            // survives recreation along with the id and data.
            putArgumentBoolean(DIALOG_PERFORM_CALLBACK, isEventCallbackEnabled);
            final FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // clear any previous DialogsFragment by tag
            final Fragment previous = fragmentManager.findFragmentByTag(tag);
            if (previous != null) {
                fragmentTransaction.remove(previous);
            }
            // show(...) commits normally and throws if the activity state is already saved; the
            // other branch uses commitAllowingStateLoss, which may lose the add if the activity is
            // restored.
            if (isStateSavedAllowed == false) {
                show(fragmentTransaction, tag); // uses commit()
            } else {
                fragmentTransaction.add(this, tag);
                fragmentTransaction.commitAllowingStateLoss();
            }
        }

        /**
         * Removes the {@link DialogFragment dialog} under the default tag (and DialogFragment) from the app.
         *
         * @param fragmentActivity Running Fragment Activity that the Dialog is in
         * @return <code>true</code> if the DialogFragment existed and could be removed, otherwise <code>false</code>.
         */
        public static boolean removeDialog(FragmentActivity fragmentActivity) {
            return removeDialog(fragmentActivity, DEFAULT_FRAGMENT_TAG);
        }

        /**
         * Removes the {@link DialogFragment dialog} under the specified tag (and DialogFragment) from the app.
         *
         * @param fragmentActivity FragmentActivity where the DialogFragment is being managed
         * @param fragmentTag      Tag of the DialogFragment to remove
         * @return <code>true</code> if the DialogFragment existed and could be removed, otherwise <code>false</code>.
         */
        public static boolean removeDialog(FragmentActivity fragmentActivity, String fragmentTag) {
            return removeDialog(fragmentActivity.getSupportFragmentManager(), fragmentTag);
        }

        /**
         * Removes the {@link DialogFragment dialog} under the default tag (and DialogFragment) from the app.
         *
         * @param fragmentManager FragmentManager managing the DialogFragment
         * @return <code>true</code> if the DialogFragment existed and could be removed, otherwise <code>false</code>.
         */
        public static boolean removeDialog(FragmentManager fragmentManager) {
            return removeDialog(fragmentManager, DEFAULT_FRAGMENT_TAG);
        }

        /**
         * Removes the {@link DialogFragment dialog} under the specified tag (and DialogFragment) from the app.
         *
         * @param fragmentManager FragmentManager managing the DialogFragment
         * @param fragmentTag     Tag of the DialogFragment to remove
         * @return <code>true</code> if the DialogFragment existed and could be removed, otherwise <code>false</code>.
         */
        public static boolean removeDialog(FragmentManager fragmentManager, String fragmentTag) {
            return (removeDialogInternal(fragmentManager, fragmentTag, false));
        }

        /**
         * Removes the {@link DialogFragment dialog} under the default tag (and DialogFragment) from the app.
         *
         * @param fragmentActivity Running Fragment Activity that the Dialog is in
         * @return <code>true</code> if the DialogFragment existed and could be removed, otherwise <code>false</code>.
         */
        public static boolean removeDialogAllowingStateLoss(FragmentActivity fragmentActivity) {
            return removeDialogAllowingStateLoss(fragmentActivity, DEFAULT_FRAGMENT_TAG);
        }

        /**
         * Removes the {@link DialogFragment dialog} under the specified tag (and DialogFragment) from the app.
         *
         * @param fragmentActivity FragmentActivity where the DialogFragment is being managed
         * @param fragmentTag      Tag of the DialogFragment to remove
         * @return <code>true</code> if the DialogFragment existed and could be removed, otherwise <code>false</code>.
         */
        public static boolean removeDialogAllowingStateLoss(FragmentActivity fragmentActivity, String fragmentTag) {
            return removeDialogAllowingStateLoss(fragmentActivity.getSupportFragmentManager(), fragmentTag);
        }

        /**
         * Removes the {@link DialogFragment dialog} under the default tag (and DialogFragment) from the app.
         *
         * @param fragmentManager FragmentManager managing the DialogFragment
         * @return <code>true</code> if the DialogFragment existed and could be removed, otherwise <code>false</code>.
         */
        public static boolean removeDialogAllowingStateLoss(FragmentManager fragmentManager) {
            return removeDialogAllowingStateLoss(fragmentManager, DEFAULT_FRAGMENT_TAG);
        }

        /**
         * Removes the {@link DialogFragment dialog} under the specified tag (and DialogFragment) from the app.
         *
         * @param fragmentManager FragmentManager managing the DialogFragment
         * @param fragmentTag     Tag of the DialogFragment to remove
         * @return <code>true</code> if the DialogFragment existed and could be removed, otherwise <code>false</code>.
         */
        public static boolean removeDialogAllowingStateLoss(FragmentManager fragmentManager, String fragmentTag) {
            return (removeDialogInternal(fragmentManager, fragmentTag, true));
        }

        protected static boolean removeDialogInternal(FragmentManager fragmentManager, String tag, boolean allowStateLoss) {
            final Fragment previous = fragmentManager.findFragmentByTag(tag);
            if (previous == null) {
                return false;
            }
            // A non-dialog fragment under the tag is left in place and reported as false.
            if (previous instanceof android.support.v4.app.DialogFragment == false) {
                return false;
            }
            // dismiss it -- this will trigger DialogFragment.onDismiss(...)
            final android.support.v4.app.DialogFragment dialogFragment = ((android.support.v4.app.DialogFragment) previous);
            if (allowStateLoss == false) {
                dialogFragment.dismiss();
            } else {
                dialogFragment.dismissAllowingStateLoss();
            }
            return true;
        }

        /**
         * on create dialog.
         *
         * @param savedInstanceState object
         * @return instance of created dialog
         */
        @Override
        public final JSADialog onCreateDialog(Bundle savedInstanceState) {
            JSADialog dialog = onCreateDialogInternal(savedInstanceState);
            dialog.setInverseBackgroundForced(getArgumentInverseBackgroundForced());
            final String title = getArgumentTitle();
            if (title != null) {
                dialog.setTitle(title);
            }
            // A configurator from the arguments overrides one passed to the dialog constructor;
            // without the argument, the dialog keeps its own configurator or falls back to the
            // default.
            DialogConfigurator dialogConfigurator = getArgumentDialogConfigurator();
            if (dialogConfigurator != null) {
                dialog.setDialogConfigurator(dialogConfigurator);
            }
            // The forwarding listener is registered on every onCreateDialog; each new dialog gets
            // exactly one, so events reach the activity once per dialog instance.
            dialog.registerListener(new JSAOnEventListener<DialogEvent>() {
                @Override
                public void onEvent(DialogEvent dialogEvent) {
                    dispatchDialogEvent(dialogEvent);
                }
            }, false);
            return dialog;
        }

        /**
         * {@inheritDoc}
         * <p>
         * <p>If you override this method you must call through to the superclass
         * implementation.
         *
         * @param dialog The dialog that was canceled will be passed into the
         *               method.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Cancel events carry no dialog reference, so getDialog on the event is null only for
            // EVENT_TYPE_CANCEL.
            dispatchDialogEvent(new DialogEvent(null, DialogEvent.EVENT_TYPE_CANCEL, DialogEvent.EVENT_CANCEL));
        }

        private void dispatchDialogEvent(DialogEvent event) {
            // Events are dropped silently when the hosting activity does not implement
            // DialogFragmentEventListener, which is possible after a NoCallback show or when the
            // activity is recreated as a different type.
            if (getActivity() instanceof DialogFragmentEventListener == false) {
                return;
            }
            // The callback flag defaults to true, so a fragment shown through any show method
            // other than the NoCallback variants, or restored without the flag, still reports
            // events.
            if (getArguments().getBoolean(DIALOG_PERFORM_CALLBACK, true) == false) {
                return;
            }
            ((DialogFragmentEventListener) getActivity()).onDialogEvent(getArguments().getInt(DIALOG_ID, 0), getArguments().getSerializable(DIALOG_DATA), event);
        }

        /**
         * Return the Dialog associated with this DialogFragment.
         *
         * @return Dialog that was created in {@link #onCreateDialogInternal(Bundle)} (ex: {@link JSADialog})
         */
        @Override
        public JSADialog getDialog() {
            return (JSADialog) super.getDialog();
        }

        /**
         * Creates the Dialog for this DialogFragment.
         * <p>
         * For detailed information on this operation, read {@link android.support.v4.app.DialogFragment#onCreateDialog(Bundle)}.
         *
         * @param savedInstanceState If the fragment is being re-created from
         *                           a previous saved state, this is the state.
         * @return Instance of the AlertDialog for this DialogFragment
         */
        protected abstract JSADialog onCreateDialogInternal(Bundle savedInstanceState);

        protected Bundle putArgumentTitle(String title) {
            return putArgumentString(ARGUMENT_TITLE, title);
        }

        protected Bundle putArgumentTitle(Context context, int titleResID) {
            return putArgumentString(ARGUMENT_TITLE, context.getString(titleResID));
        }

        protected Bundle putArgumentDialogConfigurator(C dialogConfigurator) {
            return putArgumentSerializable(ARGUMENT_DIALOG_CONFIGURATOR, dialogConfigurator);
        }

        protected Bundle putArgumentTheme(int theme) {
            return putArgumentInt(ARGUMENT_THEME, theme);
        }

        protected Bundle putArgumentInverseBackgroundForced(boolean value) {
            return putArgumentBoolean(ARGUMENT_INVERSE_BACKGROUND_FORCED, value);
        }

        protected Bundle putArgumentString(String key, String value) {
            // Arguments are created lazily and written back each time; setArguments throws once
            // the fragment is attached and its state saved, so setters belong before show.
            final Bundle arguments = (getArguments() != null ? getArguments() : new Bundle());
            arguments.putString(key, value);
            setArguments(arguments);
            return arguments;
        }

        protected Bundle putArgumentInt(String key, int value) {
            final Bundle arguments = (getArguments() != null ? getArguments() : new Bundle());
            arguments.putInt(key, value);
            setArguments(arguments);
            return arguments;
        }

        protected Bundle putArgumentBoolean(String key, boolean value) {
            final Bundle arguments = (getArguments() != null ? getArguments() : new Bundle());
            arguments.putBoolean(key, value);
            setArguments(arguments);
            return arguments;
        }

        protected Bundle putArgumentSerializable(String key, Serializable value) {
            final Bundle arguments = (getArguments() != null ? getArguments() : new Bundle());
            arguments.putSerializable(key, value);
            setArguments(arguments);
            return arguments;
        }

        protected Bundle putArgumentCharSequence(String key, CharSequence value) {
            final Bundle arguments = (getArguments() != null ? getArguments() : new Bundle());
            arguments.putCharSequence(key, value);
            setArguments(arguments);
            return arguments;
        }

        protected String getArgumentTitle() {
            return getArgumentString(ARGUMENT_TITLE, null);
        }

        protected DialogConfigurator getArgumentDialogConfigurator() {
            return ((DialogConfigurator) getArgumentSerializable(ARGUMENT_DIALOG_CONFIGURATOR));
        }

        protected int getArgumentTheme() {
            return getArgumentInt(ARGUMENT_THEME, 0);
        }

        protected boolean getArgumentInverseBackgroundForced() {
            return getArgumentBoolean(ARGUMENT_INVERSE_BACKGROUND_FORCED, false);
        }

        protected String getArgumentString(String key, String defaultValue) {
            final Bundle arguments = getArguments();
            if (arguments == null) {
                return defaultValue;
            }
            // containsKey is checked so a stored null title is returned as null rather than
            // replaced by the default.
            return (arguments.containsKey(key) == true ? arguments.getString(key) : defaultValue);
        }

        protected int getArgumentInt(String key, int defaultValue) {
            final Bundle arguments = getArguments();
            return (arguments != null ? arguments.getInt(key, defaultValue) : defaultValue);
        }

        protected boolean getArgumentBoolean(String key, boolean defaultValue) {
            final Bundle arguments = getArguments();
            return (arguments != null ? arguments.getBoolean(key, defaultValue) : defaultValue);
        }

        protected Serializable getArgumentSerializable(String key) {
            final Bundle arguments = getArguments();
            return (arguments != null ? arguments.getSerializable(key) : null);
        }

        protected CharSequence getArgumentCharSequence(String key, CharSequence defaultValue) {
            final Bundle arguments = getArguments();
            if (arguments == null) {
                return defaultValue;
            }
            return (arguments.containsKey(key) == true ? arguments.getCharSequence(key) : defaultValue);
        }

        /**
         * Set the displayed title.
         *
         * @param title New title; can be null to not display a title
         * @return This DialogFragment instance
         */
        public DialogFragment<C> setTitle(String title) {
            putArgumentTitle(title);
            return this;
        }

        /**
         * Changes the {@link JSADialog.DialogConfigurator} for this {@link DialogFragment}.
         *
         * @param dialogConfigurator for configuring Dialogs
         * @return This DialogFragment instance
         */
        public DialogFragment<C> setDialogConfigurator(C dialogConfigurator) {
            putArgumentDialogConfigurator(dialogConfigurator);
            return this;
        }

        public DialogFragment<C> setTheme(int theme) {
            putArgumentTheme(theme);
            return this;
        }

        public DialogFragment<C> setInverseBackgroundForced(boolean value) {
            putArgumentInverseBackgroundForced(value);
            return this;
        }

    }


    /**
     * This interface can be used to change the behaviour of {@link JSADialog} instances.<br/>
     * Objects of this interface allow the Dialog configuration to be serialized and passed
     * as Fragment arguments.
     *
     * @see DialogFragment
     * @see DecisionDialogConfigurator
     */
    public interface DialogConfigurator extends Serializable {

        /**
         * Configures the specified {@link JSADialog} instance.
         *
         * @param dialog the dialog to configure.
         */
        public void configure(JSADialog dialog);

    }

    /**
     * This class can be used to change the style of {@link JSADialog} instances. <br/>
     * The newly created Dialogs will have an OK Button that will trigger an
     * {@link DialogEvent#getType() ok} DialogEvent if clicked.
     */
    public static class DefaultDialogConfigurator implements DialogConfigurator {

        /**
         * Configurators travel as Serializable fragment arguments, so the serialVersionUID must
         * stay fixed for saved state to load.
         */
        private static final long serialVersionUID = -7719445770044434561L;
        private String mButtonText;

        /**
         * Initializes a new instance of {@link DefaultDialogConfigurator} class.
         */
        public DefaultDialogConfigurator() {

        }

        /**
         * Initializes a new instance of {@link DefaultDialogConfigurator} class.
         *
         * @param buttonText The text to display in the button.
         */
        public DefaultDialogConfigurator(String buttonText) {
            mButtonText = buttonText;
        }

        @Override
        public void configure(final JSADialog dialog) {
            if (mButtonText == null) {
                // The default label is resolved once and cached in the field, so a configurator
                // reused across locales keeps the first label.
                mButtonText = dialog.getContext().getString(android.R.string.ok);
            }
            // The single button occupies the neutral slot but reports a positive event with the
            // legacy "ok" type.
            dialog.setButton(BUTTON_NEUTRAL, mButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onPositiveButtonClick(dialog);
                }
            });
        }

        /**
         * Click on positive button.
         *
         * @param dialog object
         */
        protected void onPositiveButtonClick(final JSADialog dialog) {
            // The dialog is dismissed before listeners run, so a listener that shows another
            // dialog does not overlap this one.
            dialog.dismiss();
            dialog.mListener.onEvent(new DialogEvent(dialog, DialogEvent.EVENT_TYPE_POSITIVE, DialogEvent.EVENT_OK));
        }

    }


    /**
     * This class can be used to change the style of {@link JSADialog} instances.<br/>
     * The newly created Dialogs will have an OK and Cancel Button that trigger an
     * {@link DialogEvent#getType() ok} and {@link DialogEvent#getType() cancel} DialogEvent if
     * clicked.
     */
    public static class DecisionDialogConfigurator implements DialogConfigurator {

        private static final long serialVersionUID = 5901699836023802819L;
        private String mPositiveButtonText;
        private String mNegativeButtonText;

        /**
         * Initializes a new instance of {@link DecisionDialogConfigurator} class.
         */
        public DecisionDialogConfigurator() {

        }

        /**
         * Initializes a new instance of {@link DecisionDialogConfigurator} class.
         *
         * @param context               The context.
         * @param positiveButtonTextId  The resource Id of the text for positive button.
         * @param negativeButtonTextId  The resource Id of the text for negative button.
         */
        public DecisionDialogConfigurator(Context context, int positiveButtonTextId, int negativeButtonTextId) {
            this(context.getString(positiveButtonTextId), context.getString(negativeButtonTextId));
        }

        /**
         * Initializes a new instance of {@link DecisionDialogConfigurator} class.
         *
         * @param positiveButtonText The text to display in the positive button.
         * @param negativeButtonText The text to display in the negative button.
         */
        public DecisionDialogConfigurator(String positiveButtonText, String negativeButtonText) {
            mPositiveButtonText = positiveButtonText;
            mNegativeButtonText = negativeButtonText;
        }

        @Override
        public void configure(final JSADialog dialog) {
            if (mPositiveButtonText == null) {
                mPositiveButtonText = dialog.getContext().getString(android.R.string.ok);
            }
            dialog.setButton(BUTTON_POSITIVE, mPositiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onPositiveButtonClick(dialog);
                }
            });
            if (mNegativeButtonText == null) {
                mNegativeButtonText = dialog.getContext().getString(android.R.string.cancel);
            }
            dialog.setButton(BUTTON_NEGATIVE, mNegativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onNegativeButtonClick(dialog);
                }
            });
        }

        /**
         * Click on positive button.
         *
         * @param dialog object
         */
        protected void onPositiveButtonClick(final JSADialog dialog) {
            dialog.dismiss();
            dialog.mListener.onEvent(new DialogEvent(dialog, DialogEvent.EVENT_TYPE_POSITIVE, DialogEvent.EVENT_OK));
        }

        /**
         * Click on negative button.
         *
         * @param dialog object
         */
        protected void onNegativeButtonClick(final JSADialog dialog) {
            dialog.dismiss();
            // The negative button reports the legacy "cancel" string although its event type is
            // NEGATIVE, not CANCEL.
            dialog.mListener.onEvent(new DialogEvent(dialog, DialogEvent.EVENT_TYPE_NEGATIVE, DialogEvent.EVENT_CANCEL));
        }

        /**
         * No button created by configure calls this method; only subclasses can wire it up.
         */
        protected void onNeutralButtonClick(final JSADialog dialog) {
            dialog.dismiss();
            dialog.mListener.onEvent(new DialogEvent(dialog, DialogEvent.EVENT_TYPE_NEUTRAL, DialogEvent.EVENT_NEUTRAL));
        }

    }

}
