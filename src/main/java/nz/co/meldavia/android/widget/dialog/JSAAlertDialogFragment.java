/*
 * Shows an AlertDialog hosted in a support DialogFragment and reports its button, list and cancel
 * events to the host activity. A Parcelable Builder collects the title, message, buttons, list
 * items and flags. create() stores that Builder in the fragment arguments, so the dialog can be
 * rebuilt from the bundle when the fragment is recreated. The show methods record whether
 * callbacks are wanted, replace any fragment already under the same tag and commit the
 * transaction. onCreateDialog reads the Builder back and wires every click to an internal
 * listener; each click becomes a DialogEvent passed to the activity's onDialogEvent with the id
 * and data set on the fragment.
 */
package nz.co.meldavia.android.widget.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.io.Serializable;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAParcelUtil;
import nz.co.meldavia.android.widget.dialog.JSADialog.DialogEvent;
import nz.co.meldavia.android.widget.dialog.JSADialog.DialogFragmentEventListener;

/**
 * Per-dialog state lives in the arguments bundle ("builder", "dialog_id", "dialog_data",
 * "dialog_perform_callback") rather than in fields, so the FragmentManager saves and restores it
 * along with the fragment.
 */
public class JSAAlertDialogFragment extends DialogFragment
{
	/******************************************************************************
	 * Static Constants
	 *****************************************************************************/
	private static final String	BUILDER	= "builder";

	/******************************************************************************
	 * Methods
	 *****************************************************************************/

	/**
	 * Takes a builder object and returns a ready to use Alert Dialog instance.
	 */
	public static JSAAlertDialogFragment create(Builder builder)
	{
		// A null builder is rejected here because onCreateDialogInternal later dereferences the
		// stored Builder without a check.
		if (builder == null)
			throw new IllegalArgumentException();
		JSAAlertDialogFragment adf = new JSAAlertDialogFragment();
		Bundle args = new Bundle();
		// The builder goes into the arguments rather than a field so that it is parcelled with
		// them when the fragment's state is saved.
		args.putParcelable(BUILDER, builder);
		adf.setArguments(args);
		return adf;
	}

	/**
	 * Stores an id that dispatchDialogEvent passes as the first argument of onDialogEvent; when it
	 * is never set, the listener receives 0. A host showing several dialogs should give each one
	 * its own id, e.g. create(b).setId(7).show(activity).
	 */
	public JSAAlertDialogFragment setId(int id)
	{
		putArgumentInt("dialog_id", id);
		return this;
	}

	/**
	 * Kept as a Serializable in the arguments and passed to onDialogEvent; when it is never set,
	 * the listener receives null.
	 */
	public JSAAlertDialogFragment setData(Serializable data)
	{
		putArgumentSerializable("dialog_data", data);
		return this;
	}

	/**
	 * Shows the dialog fragment allowing state loss, using 'dialog' as the tag
	 * name.
	 */
	public <F extends FragmentActivity & DialogFragmentEventListener> void showAllowingStateLoss(F activity)
	{
		// The generic bound makes the compiler require that the activity is also a
		// DialogFragmentEventListener, which dispatchDialogEvent otherwise checks only at run
		// time.
		showInternal(activity, "dialog", true, true);
	}

	/**
	 * Shows the dialog fragment allowing state loss, using the tag specified by
	 * tag.
	 */
	public <F extends FragmentActivity & DialogFragmentEventListener> void showAllowingStateLoss(F activity, String tag)
	{
		if (tag == null)
			throw new IllegalArgumentException();
		showInternal(activity, tag, true, true);
	}

	/**
	 * Shows the dialog fragment, using 'dialog' as the tag name.
	 */
	public <F extends FragmentActivity & DialogFragmentEventListener> void show(F activity)
	{
		showInternal(activity, "dialog", false, true);
	}

	/**
	 * Shows the dialog fragment, using the tag specified by tag.
	 */
	public <F extends FragmentActivity & DialogFragmentEventListener> void show(F activity, String tag)
	{
		if (tag == null)
			throw new IllegalArgumentException();
		showInternal(activity, tag, false, true);
	}

	/**
	 * Same as showAllowingStateLoss(), but does not fire any DialogEvents.
	 * 
	 * @see #showAllowingStateLoss(FragmentActivity)
	 */
	public void showAllowingStateLossNoCallback(FragmentActivity activity)
	{
		// The NoCallback variants accept a plain FragmentActivity because performCallback is
		// false, so dispatchDialogEvent returns before it would need the listener interface.
		showInternal(activity, "dialog", true, false);
	}

	/**
	 * Same as showAllowingStateLoss(String), but does not fire any
	 * DialogEvents.
	 * 
	 * @see #showAllowingStateLoss(FragmentActivity,String)
	 */
	public void showAllowingStateLossNoCallback(FragmentActivity activity, String tag)
	{
		if (tag == null)
			throw new IllegalArgumentException();
		showInternal(activity, tag, true, false);
	}

	/**
	 * Same as show, but does not fire any DialogEvents.
	 * 
	 * @see #show(FragmentActivity)
	 */
	public void showNoCallback(FragmentActivity activity)
	{
		showInternal(activity, "dialog", false, false);
	}

	/**
	 * Same as show, but does not fire any DialogEvents.
	 * 
	 * @see #show(FragmentActivity, String)
	 */
	public void showNoCallback(FragmentActivity activity, String tag)
	{
		if (tag == null)
			throw new IllegalArgumentException();
		showInternal(activity, tag, false, false);
	}

	/**
	 * Helper method shared by the different showing routines.
	 */
	protected void showInternal(FragmentActivity activity, String tag, boolean allowingStateLoss, boolean performCallback)
	{
		// Checked before the arguments are touched, so a rejected call leaves the fragment
		// unchanged.
		if (tag == null)
			throw new IllegalArgumentException();
		// Written before the transaction adds the fragment, since setArguments can throw
		// IllegalStateException once the fragment is active. Keeping the flag in the arguments
		// means a dialog restored after recreation still honours the choice made here.
		putArgumentBoolean("dialog_perform_callback", performCallback);

		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Removing the fragment already shown under this tag, in the same transaction, makes a
		// second show with that tag replace the earlier dialog instead of stacking on it. For
		// example, two show(activity) calls both use "dialog", so only the later one stays.
		Fragment prev = fm.findFragmentByTag(tag);
		if (prev != null)
			ft.remove(prev);

		// DialogFragment.show(ft, tag) adds and commits normally, which throws
		// IllegalStateException after the activity has saved its state. The other branch adds and
		// uses commitAllowingStateLoss, which avoids that but may lose the dialog if that state is
		// later restored.
		if (!allowingStateLoss)
			show(ft, tag);
		else
		{
			ft.add(this, tag);
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Every callback except the multi-choice one dismisses before dispatching, so the listener
		// sees the dialog already closing. Multi-choice leaves the dialog open so several items
		// can be toggled, and the host is told of each toggle separately.
		return onCreateDialogInternal(savedInstanceState, new InternalDialogListener()
		{
			@Override
			public void onPositiveButtonClick()
			{
				dismiss();
				// Events are built with a null JSADialog because this fragment is not one;
				// listeners tell dialogs apart by the id and data passed alongside the event.
				dispatchDialogEvent(new DialogEvent(null, DialogEvent.EVENT_TYPE_POSITIVE, DialogEvent.EVENT_OK));
			}

			@Override
			public void onNegativeButtonClick()
			{
				dismiss();
				dispatchDialogEvent(new DialogEvent(null, DialogEvent.EVENT_TYPE_NEGATIVE, DialogEvent.EVENT_CANCEL));
			}

			@Override
			public void onNeutralButtonClick()
			{
				dismiss();
				dispatchDialogEvent(new DialogEvent(null, DialogEvent.EVENT_TYPE_NEUTRAL, DialogEvent.EVENT_NEUTRAL));
			}

			@Override
			public void onItemClicked(int which)
			{
				dismiss();
				// which is the position of the tapped entry in the list set through setItems, e.g.
				// 2 for the third item.
				dispatchDialogEvent(new ItemDialogEvent(null, which));
			}

			// Each toggle sends one event with the new state, so tapping an initially unchecked
			// item 1 twice sends (1, true) and then (1, false).
			@Override
			public void onMultiChoiceItemClicked(int which, boolean isChecked)
			{
				dispatchDialogEvent(new MultiChoiceDialogEvent(null, which, isChecked));
			}

			@Override
			public void onSingleChoiceItemClicked(int which)
			{
				dismiss();
				dispatchDialogEvent(new SingleChoiceDialogEvent(null, which));
			}
		});
	}

	/**
	 * Routes an event to the host activity along with the id and data from the arguments; it is
	 * called from the click listeners and from onCancel.
	 */
	private void dispatchDialogEvent(DialogEvent event)
	{
		// Returns quietly when the fragment is detached (getActivity() is null) or when the host
		// does not implement the listener, which the NoCallback show methods allow.
		if (!(this.getActivity() instanceof DialogFragmentEventListener))
			return;
		// Defaults to true, so a fragment added without going through showInternal still reports
		// its events.
		if (!this.getArguments().getBoolean("dialog_perform_callback", true))
			return;

		((DialogFragmentEventListener) this.getActivity()).onDialogEvent(this.getArguments().getInt("dialog_id", 0), this.getArguments().getSerializable("dialog_data"), event);
	}

	/**
	 * The lint suppression covers the themed AlertDialog.Builder constructor, which the SDK_INT
	 * check below calls only on API 11 and later.
	 */
	@SuppressLint("NewApi")
	private Dialog onCreateDialogInternal(Bundle savedInstanceState, final InternalDialogListener listener)
	{
		if (listener == null)
			throw new IllegalArgumentException();

		// Reads the Builder stored by create(). After the fragment is recreated, this is an
		// instance rebuilt through Builder(Parcel) with a null Context, so only its stored fields
		// are used here.
		Builder builder = getArguments().getParcelable(BUILDER);

		AlertDialog.Builder ad;
		// A theme of 0 means none was set, so the default-themed constructor is used, just as on
		// older API levels where the themed one does not exist.
		if (builder.mTheme != 0 && Build.VERSION.SDK_INT >= 11)
			ad = new AlertDialog.Builder(getActivity(), builder.mTheme);
		else
			ad = new AlertDialog.Builder(getActivity());

		// Each optional part is applied only when set, leaving the platform defaults otherwise; an
		// icon id of 0 counts as no icon.
		if (builder.mTitle != null)
			ad.setTitle(builder.mTitle);
		if (builder.mMessage != null)
			ad.setMessage(builder.mMessage);
		if (builder.mIconResId != 0)
			ad.setIcon(builder.mIconResId);

		// Each button is added only when it has text, and its listener forwards to the
		// InternalDialogListener, which turns the click into a DialogEvent.
		if (builder.mPositiveButtonText != null)
		{
			ad.setPositiveButton(builder.mPositiveButtonText, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					listener.onPositiveButtonClick();
				}
			});
		}

		if (builder.mNegativeButtonText != null)
		{
			ad.setNegativeButton(builder.mNegativeButtonText, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					listener.onNegativeButtonClick();
				}
			});
		}

		if (builder.mNeutralButtonText != null)
		{
			ad.setNeutralButton(builder.mNeutralButtonText, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					listener.onNeutralButtonClick();
				}
			});
		}

		if (builder.mItems != null)
		{
			ad.setItems(builder.mItems, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					listener.onItemClicked(which);
				}
			});
		}

		// mCheckedItems gives the initial check state for each item, index for index with
		// mMultiChoiceItems. The caller must keep both arrays the same length, since the setters
		// only check for null.
		if (builder.mMultiChoiceItems != null)
		{
			ad.setMultiChoiceItems(builder.mMultiChoiceItems, builder.mCheckedItems, new DialogInterface.OnMultiChoiceClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked)
				{
					listener.onMultiChoiceItemClicked(which, isChecked);
				}
			});
		}

		// mCheckedItem is the initially selected position; passing -1, as in
		// setSingleChoiceItems(items, -1), shows the list with nothing selected.
		if (builder.mSingleChoiceItems != null)
		{
			ad.setSingleChoiceItems(builder.mSingleChoiceItems, builder.mCheckedItem, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					listener.onSingleChoiceItemClicked(which);
				}
			});
		}

		// DialogFragment applies its own cancelable flag to the dialog it hosts, so that flag is
		// set along with the builder's to keep the two in step. When false, back presses and
		// outside touches do not cancel, and onCancel is not reached.
		setCancelable(builder.mCancelable);
		ad.setCancelable(builder.mCancelable);
		ad.setInverseBackgroundForced(builder.mInverseBackgroundForced);

		// The hook runs after every Builder field has been applied and before create(), so any
		// change a subclass makes here takes precedence over those fields.
		onDialogBuilderCreate(ad, savedInstanceState);

		// getDialog() casts to AlertDialog, which holds as long as this method is what creates the
		// dialog.
		return ad.create();
	}

	/**
	 * Override this method to make changes to the builder before it is
	 * constructed.
	 */
	protected void onDialogBuilderCreate(AlertDialog.Builder ad, Bundle savedInstanceState)
	{
	}

	/**
	 * Called when the dialog is cancelled rather than closed through a button, e.g. by the back
	 * key while cancelable. It is reported as EVENT_TYPE_CANCEL, distinct from the negative
	 * button's EVENT_TYPE_NEGATIVE.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		dispatchDialogEvent(new DialogEvent(null, DialogEvent.EVENT_TYPE_CANCEL, DialogEvent.EVENT_CANCEL));
	}

	@Override
	public AlertDialog getDialog()
	{
		// Gives null before the dialog is created or after it is gone, just as the superclass
		// does.
		return (AlertDialog) super.getDialog();
	}

	/**
	 * Each putArgument helper adds one value to the existing arguments bundle, creating the bundle
	 * on first use, and sets it back. Like setArguments itself, the helpers belong before the
	 * fragment is added to an activity.
	 */
	protected Bundle putArgumentString(String key, String value)
	{
		Bundle args;
		if (this.getArguments() != null)
			args = this.getArguments();
		else
			args = new Bundle();

		args.putString(key, value);
		this.setArguments(args);

		return args;
	}

	protected Bundle putArgumentInt(String key, int value)
	{
		Bundle args;
		if (this.getArguments() != null)
			args = this.getArguments();
		else
			args = new Bundle();

		args.putInt(key, value);
		this.setArguments(args);

		return args;
	}

	protected Bundle putArgumentBoolean(String key, boolean value)
	{
		Bundle args;
		if (this.getArguments() != null)
			args = this.getArguments();
		else
			args = new Bundle();

		args.putBoolean(key, value);
		this.setArguments(args);

		return args;
	}

	protected Bundle putArgumentSerializable(String key, Serializable value)
	{
		Bundle args;
		if (this.getArguments() != null)
			args = this.getArguments();
		else
			args = new Bundle();

		args.putSerializable(key, value);
		this.setArguments(args);

		return args;
	}

	protected Bundle putArgumentCharSequence(String key, CharSequence value)
	{
		Bundle args;
		if (this.getArguments() != null)
			args = this.getArguments();
		else
			args = new Bundle();

		args.putCharSequence(key, value);
		this.setArguments(args);

		return args;
	}

	/**
	 * Separates building the AlertDialog from event dispatch: onCreateDialogInternal only forwards
	 * raw clicks, and onCreateDialog decides what each click means.
	 */
	private interface InternalDialogListener
	{
		public void onPositiveButtonClick();

		public void onNegativeButtonClick();

		public void onNeutralButtonClick();

		public void onItemClicked(int which);

		public void onMultiChoiceItemClicked(int which, boolean isChecked);

		public void onSingleChoiceItemClicked(int which);
	}

	/******************************************************************************
	 * Event Classes
	 *****************************************************************************/
	public final static class ItemDialogEvent extends DialogEvent
	{
		/**
		 * Legacy string name of this event, still passed to the DialogEvent constructor alongside
		 * the numeric type.
		 */
		@Deprecated
		public static final String						EVENT_ITEM				= "item";
		/**
		 * Type code that listeners compare against; the item, single-choice and multi-choice
		 * events use 203, 202 and 201.
		 */
		public static final int							EVENT_TYPE_ITEM			= 203;

		private final int								mWhich;

		/**
		 * The constructor is protected, so listeners receive these events, but only this class and
		 * its package create them.
		 */
		protected ItemDialogEvent(JSADialog dialog, int which)
		{
			super(dialog, EVENT_TYPE_ITEM, EVENT_ITEM);
			mWhich = which;
		}

		public int getWhich()
		{
			return mWhich;
		}
	}

	public final static class SingleChoiceDialogEvent extends DialogEvent
	{
		@Deprecated
		public static final String						EVENT_SINGLE_CHOICE		= "singlechoice";
		public static final int							EVENT_TYPE_SINGLE_CHOICE= 202;

		private final int								mWhich;

		protected SingleChoiceDialogEvent(JSADialog dialog, int which)
		{
			super(dialog, EVENT_TYPE_SINGLE_CHOICE, EVENT_SINGLE_CHOICE);
			mWhich = which;
		}

		public int getWhich()
		{
			return mWhich;
		}
	}

	/**
	 * Unlike the item and single-choice events, this one does not mean the dialog has closed,
	 * because multi-choice clicks do not dismiss it.
	 */
	public final static class MultiChoiceDialogEvent extends DialogEvent
	{
		@Deprecated
		public static final String						EVENT_MULTI_CHOICE		= "multichoice";
		public static final int							EVENT_TYPE_MULTI_CHOICE	= 201;

		private final int								mWhich;
		private final boolean							mIsChecked;

		protected MultiChoiceDialogEvent(JSADialog dialog, int which, boolean isChecked)
		{
			super(dialog, EVENT_TYPE_MULTI_CHOICE, EVENT_MULTI_CHOICE);
			mWhich = which;
			mIsChecked = isChecked;
		}

		public int getWhich()
		{
			return mWhich;
		}

		public boolean getIsChecked()
		{
			return mIsChecked;
		}
	}

	/******************************************************************************
	 * Extra Classes
	 *****************************************************************************/

	public static class Builder implements Parcelable
	{
		/**
		 * Rebuilds a Builder through the Parcel constructor whenever the arguments bundle is
		 * unparcelled, e.g. after the fragment is restored.
		 */
		public static final Parcelable.Creator<Builder>	CREATOR	= new Parcelable.Creator<Builder>()
																{
																	@Override
																	public Builder[] newArray(int size)
																	{
																		return new Builder[size];
																	}

																	@Override
																	public Builder createFromParcel(Parcel source)
																	{
																		return new Builder(source);
																	}
																};

		/**
		 * Used only by the setters that take resource ids. It is not written to the parcel, so a
		 * Builder rebuilt from a parcel has a null Context and those setters must not be called on
		 * it.
		 */
		private Context									mContext;
		private String									mTitle;
		private String									mMessage;
		private int										mIconResId;
		private String									mPositiveButtonText;
		private String									mNegativeButtonText;
		private String									mNeutralButtonText;
		private CharSequence[]							mItems;
		private CharSequence[]							mMultiChoiceItems;
		private boolean[]								mCheckedItems;
		private CharSequence[]							mSingleChoiceItems;
		private int										mCheckedItem;
		/**
		 * Defaults to true, so dialogs can be cancelled unless setCancelable(false) is called; the
		 * parcel carries it as 1 or 0.
		 */
		private boolean									mCancelable				= true;
		private boolean									mInverseBackgroundForced;
		/**
		 * 0 means no theme, and onCreateDialogInternal then uses the default-themed builder.
		 */
		private int										mTheme;

		public Builder(Context context)
		{
			mContext = context;
		}

		/**
		 * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in
		 * one method without the other would shift every later value.
		 */
		protected Builder(Parcel in)
		{
			mTitle = in.readString();
			mMessage = in.readString();
			mPositiveButtonText = in.readString();
			mNegativeButtonText = in.readString();
			mNeutralButtonText = in.readString();
			mItems = JSAParcelUtil.readCharSequenceArray(in);
			mMultiChoiceItems = JSAParcelUtil.readCharSequenceArray(in);
			mSingleChoiceItems = JSAParcelUtil.readCharSequenceArray(in);
			mCheckedItem = in.readInt();
			mTheme = in.readInt();
			mIconResId = in.readInt();
			// Booleans travel as ints, so only the value 1 reads back as true.
			mCancelable = in.readInt() == 1;
			mInverseBackgroundForced = in.readInt() == 1;
			// createBooleanArray returns null when writeBooleanArray was given null, so a Builder
			// without multi-choice items round-trips with mCheckedItems still null.
			mCheckedItems = in.createBooleanArray();
		}

		/**
		 * Resource-id setters resolve the string at once through the Context, so the Builder holds
		 * plain text and needs no Context once this returns.
		 */
		public Builder setTitle(int resId)
		{
			mTitle = mContext.getString(resId);
			return this;
		}

		public Builder setTitle(String title)
		{
			mTitle = title;
			return this;
		}

		public Builder setMessage(int resId)
		{
			mMessage = mContext.getString(resId);
			return this;
		}

		public Builder setMessage(String message)
		{
			mMessage = message;
			return this;
		}

		public Builder setIcon(int resId)
		{
			mIconResId = resId;
			return this;
		}

		public Builder setPositiveButton(int textResId)
		{
			mPositiveButtonText = mContext.getString(textResId);
			return this;
		}

		public Builder setPositiveButton(String text)
		{
			mPositiveButtonText = text;
			return this;
		}

		public Builder setNegativeButton(int textResId)
		{
			mNegativeButtonText = mContext.getString(textResId);
			return this;
		}

		public Builder setNegativeButton(String text)
		{
			mNegativeButtonText = text;
			return this;
		}

		public Builder setNeutralButton(int textResId)
		{
			mNeutralButtonText = mContext.getString(textResId);
			return this;
		}

		public Builder setNeutralButton(String text)
		{
			mNeutralButtonText = text;
			return this;
		}

		public Builder setCancelable(boolean cancelable)
		{
			mCancelable = cancelable;
			return this;
		}

		public Builder setTheme(int theme)
		{
			mTheme = theme;
			return this;
		}

		public Builder setInverseBackgroundForced(boolean force)
		{
			mInverseBackgroundForced = force;
			return this;
		}

		/**
		 * Rejects a null check array before loading the text array, so the failure comes before
		 * any resource lookup.
		 */
		public Builder setMultiChoiceItems(int resId, @NonNull boolean[] checkItems)
		{
			if (checkItems == null)
				throw new IllegalArgumentException();
			return setMultiChoiceItems(mContext.getResources().getTextArray(resId), checkItems);
		}

		/**
		 * Accepts an integer array representing resource ids of string values
		 * to display. The string values are retrieved automatically.
		 */
		public Builder setMultiChoiceItems(@NonNull int[] stringIds, @NonNull boolean[] checkItems)
		{
			// Each id is turned into its string through the Builder's Context before delegating,
			// keeping the order, e.g. two ids become their two texts at positions 0 and 1.
			return setMultiChoiceItems(JSAArrayUtil.map(JSAArrayUtil.fromPrimitive(stringIds), new JSAArrayUtil.MapFunction<Integer, String>()
			{
				@Override
				public String map(Integer object)
				{
					return mContext.getString(object);
				}
			}), checkItems);
		}

		/**
		 * Accepts a string array to set multi-choice items to.
		 */
		public Builder setMultiChoiceItems(@NonNull String[] items, @NonNull boolean[] checkItems)
		{
			if (items == null || checkItems == null)
				throw new IllegalArgumentException();
			mMultiChoiceItems = items;
			mCheckedItems = checkItems;
			return this;
		}

		/**
		 * Accepts a list of CharSequence objects to set multi-choice items to.
		 */
		public Builder setMultiChoiceItems(@NonNull List<? extends CharSequence> items, @NonNull boolean[] checkItems)
		{
			return setMultiChoiceItems(JSAArrayUtil.toArray(items, CharSequence.class), checkItems);
		}

		/**
		 * Accepts a CharSequence array to set multi-choice items to.
		 */
		public Builder setMultiChoiceItems(@NonNull CharSequence[] items, @NonNull boolean[] checkItems)
		{
			if (items == null || checkItems == null)
				throw new IllegalArgumentException();
			mMultiChoiceItems = items;
			mCheckedItems = checkItems;
			return this;
		}

		public Builder setSingleChoiceItems(int resId, int checkedItem)
		{
			return setSingleChoiceItems(mContext.getResources().getTextArray(resId), checkedItem);
		}

		public Builder setSingleChoiceItems(@NonNull int[] stringIds, int checkedItem)
		{
			return setSingleChoiceItems(JSAArrayUtil.map(JSAArrayUtil.fromPrimitive(stringIds), new JSAArrayUtil.MapFunction<Integer, String>()
			{
				@Override
				public String map(Integer object)
				{
					return mContext.getString(object);
				}
			}), checkedItem);
		}

		public Builder setSingleChoiceItems(@NonNull String[] items, int checkedItem)
		{
			if (items == null)
				throw new IllegalArgumentException();
			mSingleChoiceItems = items;
			mCheckedItem = checkedItem;
			return this;
		}

		/**
		 * The List overloads convert to a CharSequence array and reuse the array setter, which
		 * does the final null check and assignment.
		 */
		public Builder setSingleChoiceItems(@NonNull List<? extends CharSequence> items, int checkedItem)
		{
			if (items == null)
				throw new IllegalArgumentException();
			return setSingleChoiceItems(JSAArrayUtil.toArray(items, CharSequence.class), checkedItem);
		}

		public Builder setSingleChoiceItems(@NonNull CharSequence[] items, int checkedItem)
		{
			if (items == null)
				throw new IllegalArgumentException();
			mSingleChoiceItems = items;
			mCheckedItem = checkedItem;
			return this;
		}

		/**
		 * setItems(int) loads a whole text-array resource, while setItems(int[]) looks up each
		 * string id separately; both end in an array setter that stores mItems.
		 */
		public Builder setItems(int resId)
		{
			return setItems(mContext.getResources().getTextArray(resId));
		}

		public Builder setItems(@NonNull int[] stringIds)
		{
			return setItems(JSAArrayUtil.map(JSAArrayUtil.fromPrimitive(stringIds), new JSAArrayUtil.MapFunction<Integer, String>()
			{
				@Override
				public String map(Integer object)
				{
					return mContext.getString(object);
				}
			}));
		}

		public Builder setItems(@NonNull String[] items)
		{
			if (items == null)
				throw new IllegalArgumentException();
			mItems = items;
			return this;
		}

		public Builder setItems(@NonNull List<? extends CharSequence> items)
		{
			if (items == null)
				throw new IllegalArgumentException();
			return setItems(JSAArrayUtil.toArray(items, CharSequence.class));
		}

		public Builder setItems(@NonNull CharSequence[] items)
		{
			if (items == null)
				throw new IllegalArgumentException();
			mItems = items;
			return this;
		}

		/**
		 * Write order must match Builder(Parcel) field for field; mContext is not written.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeString(mTitle);
			dest.writeString(mMessage);
			dest.writeString(mPositiveButtonText);
			dest.writeString(mNegativeButtonText);
			dest.writeString(mNeutralButtonText);
			JSAParcelUtil.writeCharSequenceArray(dest, mItems, flags);
			JSAParcelUtil.writeCharSequenceArray(dest, mMultiChoiceItems, flags);
			JSAParcelUtil.writeCharSequenceArray(dest, mSingleChoiceItems, flags);
			dest.writeInt(mCheckedItem);
			dest.writeInt(mTheme);
			dest.writeInt(mIconResId);
			dest.writeInt(mCancelable ? 1 : 0);
			dest.writeInt(mInverseBackgroundForced ? 1 : 0);
			// The checked-item array goes last, matching createBooleanArray at the end of the
			// Parcel constructor.
			dest.writeBooleanArray(mCheckedItems);
		}

		@Override
		public int describeContents()
		{
			return this.getClass().getName().hashCode();
		}
	}
}
