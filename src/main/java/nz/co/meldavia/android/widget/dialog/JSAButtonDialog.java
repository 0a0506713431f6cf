package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * A dialog that shows a vertical list of buttons and reports which button was clicked.
 */
public class JSAButtonDialog extends JSADialog {

	/**
	 * May be null, which shows no buttons. Each label becomes one button, in list order.
	 */
	protected List<String> mButtonLabels;

	// Contains dynamic UI elements. Always non-null after onCreate().
	protected LinearLayout mLinearLayout;

	protected JSAButtonDialog(Context context) {
		super(context);
	}

	protected JSAButtonDialog(Context context, int theme) {
		super(context, theme);
	}

	protected JSAButtonDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	protected JSAButtonDialog(Context context, DialogConfigurator dialogConfigurator) {
		super(context, true, null, dialogConfigurator);
	}

	/**
	 * @param context  Must not be null. 
	 * @param title    May be null.
	 * @return A button dialog with the specified title and no buttons. 
	 */
	public static JSAButtonDialog create(Context context, String title) {
		final JSAButtonDialog dialog = new JSAButtonDialog(context);
		dialog.setTitle(title);
		return dialog;
	}

	/**
	 * @param context       Must not be null. 
	 * @param title         May be null.
	 * @param buttonLabels  May be null.
	 * @return A button dialog with the specified title and buttons.
     */
	@SuppressWarnings("unused")
	public static JSAButtonDialog create(Context context, String title, String... buttonLabels) {
		final JSAButtonDialog dialog = new JSAButtonDialog(context);
		dialog.setTitle(title);
		dialog.setButtonLabels(JSAArrayUtil.toArrayList(buttonLabels));
		return dialog;
	}

	/**
	 * @param context       Must not be null. 
	 * @param title         May be null.
	 * @param buttonLabels  May be null.
	 * @return A button dialog with the specified title and buttons.
	 */
	@SuppressWarnings("unused")
	public static JSAButtonDialog create(Context context, String title, List<String> buttonLabels) {
		final JSAButtonDialog dialog = new JSAButtonDialog(context);
		dialog.setTitle(title);
		dialog.setButtonLabels(buttonLabels);
		return dialog;
	}

	/**
	 * @param context             Must not be null.
	 * @param dialogConfigurator  Must not be null.
	 * @return A button dialog with the specified title, buttons and dialog configurator.
	 */
	@SuppressWarnings("unused")
	public static JSAButtonDialog create(Context context, String title, List<String> buttonLabels, DialogConfigurator dialogConfigurator) {
		final JSAButtonDialog dialog = new JSAButtonDialog(context, dialogConfigurator);
		dialog.setTitle(title);
		dialog.setButtonLabels(buttonLabels);
		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Inflate the view.
		final View view = LayoutInflater.from(getContext()).inflate(R.layout.jsa__button_dialog, null);
		mLinearLayout = (LinearLayout) view.findViewById(R.id.linearlayout);
		// Buttons are built here because setButtonLabels() before onCreate() only stores the list
		// while mLinearLayout is still null.
		updateButtonLabels();
		setView(view);

		// Call base.
		super.onCreate(savedInstanceState);
	}

	protected void updateButtonLabels() {
		// Before onCreate() there is no layout yet. The labels are kept and applied once
		// onCreate() runs.
		if(mLinearLayout == null) return;

		// Clearing before the null check means that setting the labels to null removes every
		// button already shown.
		mLinearLayout.removeAllViews();

		if(mButtonLabels == null) return;

		final LinearLayout.LayoutParams params;
		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// One params instance is shared by all buttons, so each fills the width and wraps its
		// height.
		for(String label : mButtonLabels) {
			mLinearLayout.addView(createButton(label), params);
		}
	}

	/**
	 * @param label  Must not be null.
	 * @return A button with the specified label.
	 */
	protected Button createButton(final String label) {
		final Button button;
		button = new Button(mLinearLayout.getContext());
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label is the only payload, so two buttons with the same label cannot be told
				// apart by the listener.
				getListener().onEvent(new ButtonDialogEvent(JSAButtonDialog.this, label));
			}
		});
		return button;
	}

	/**
	 * @param buttonLabels  May be null.
	 * @return This dialog.
	 */
	private JSAButtonDialog setButtonLabels(final List<String> buttonLabels) {
		// An equal list is skipped to avoid rebuilding the buttons. A null list always passes
		// through, so it always clears them.
		if (buttonLabels != null && buttonLabels.equals(mButtonLabels))
			return this;
		mButtonLabels = buttonLabels;
		updateButtonLabels();
		return this;
	}

	public static final class ButtonDialogEvent extends DialogEvent {

		/**
		 * The event type passed to the base event. getType() below returns the label instead.
		 */
		public static final int EVENT_TYPE_BUTTON = 301;

		/** Must not be null. */
		private final String mLabel;

		/**
		 * @param dialog  Must not be null.
		 * @param label   Must not be null.
		 */
		protected ButtonDialogEvent(JSADialog dialog, @NonNull String label) {
			super(dialog, EVENT_TYPE_BUTTON, label);
			mLabel = label;
		}

		/** Deprecated. Returns the label of the button clicked; use getLabel() instead. */
		@Override
		@Deprecated
		@NonNull
		public String getType() {
			// Returns the label rather than EVENT_TYPE_BUTTON, so callers that switch on getType()
			// see button labels.
			return mLabel;
		}

		/** Returns the label of the button clicked. This is guaranteed to never return null. */
		public String getLabel() {
			return mLabel;
		}
	}
}
