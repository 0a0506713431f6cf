package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.util.JSANetworkUtil;

/**
 * A dialog for the user to configure a HTTP proxy.<br/>
 * <br/>
 * Note that this is a lightweight dialog that doesn't actually set up a proxy connection. This
 * dialog merely sets Java system properties.<br/>
 * <br/>
 * @see JSANetworkUtil
 */
public class JSAConfigureProxyDialog extends JSADialog {

	/**
	 * Prefill values, used only when no proxy host or port is already set.
	 */
	private static final String DEFAULT_HOST_SUGGESTION = "192.168.0.2";
	private static final int DEFAULT_PORT_SUGGESTION = 8888;

	protected EditText mHostTextView;
	protected EditText mPortTextView;
	protected CheckBox mEnableProxyCheckBox;
	protected String mHostSuggestion;
	protected int mPortSuggestion;

	protected JSAConfigureProxyDialog(Context context) {
		super(context);
	}

	protected JSAConfigureProxyDialog(Context context, int theme) {
		super(context, theme);
	}

	protected JSAConfigureProxyDialog(Context context, String title, String hostSuggestion, int portSuggestion) {
		super(context, true, null);
		setTitle(title);
		mHostSuggestion = hostSuggestion;
		mPortSuggestion = portSuggestion;
	}

	/**
	 * @param context  Must not be null. 
	 * @return A dialog to configure an HTTP proxy.
	 * @see #create(android.content.Context, String, String, int)
	 */
	public static JSAConfigureProxyDialog create(Context context) {
		return create(context, context.getString(R.string.JSAConfigureProxyDialog_title), DEFAULT_HOST_SUGGESTION, DEFAULT_PORT_SUGGESTION);
	}

	/**
	 * @param context          Must not be null. 
	 * @param title            Must not be null.
	 * @param hostSuggestion   Must not be null.
	 * @return A dialog to configure an HTTP proxy with the specified configuration.
	 */
	public static JSAConfigureProxyDialog create(Context context, String title, String hostSuggestion, int portSuggestion) {
		// The title and host are checked because onCreate() and the fragment arguments rely on
		// them being non-null.
		if(context == null || title == null || hostSuggestion == null) throw new IllegalArgumentException();
		final JSAConfigureProxyDialog dialog = new JSAConfigureProxyDialog(context);
		dialog.setTitle(title);
		dialog.mHostSuggestion = hostSuggestion;
		dialog.mPortSuggestion = portSuggestion;
		return dialog;
	}

	/**
	 * The view must be set before super.onCreate(). The proxy configurator is installed here, so
	 * it replaces any configurator given earlier. Its onCreate() runs after the base, which can
	 * then use the views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Inflate the view.
		final View view = LayoutInflater.from(getContext()).inflate(R.layout.jsa__configure_proxy_dialog, null);
		mHostTextView = (EditText)view.findViewById(R.id.host_edittext);
		mPortTextView = (EditText) view.findViewById(R.id.port_edittext);
		mEnableProxyCheckBox = (CheckBox)view.findViewById(R.id.enable_checkbox);

		// Initialise the view.
		mEnableProxyCheckBox.setChecked(JSANetworkUtil.isProxySet());
		// Shows the current proxy host if one is set, otherwise the suggestion.
		mHostTextView.setText(JSANetworkUtil.getProxyHost(mHostSuggestion));
		mPortTextView.setText(Integer.toString(JSANetworkUtil.getProxyPort(mPortSuggestion)));
		// The fields are editable only while the proxy checkbox is ticked.
		mHostTextView.setEnabled(mEnableProxyCheckBox.isChecked());
		mPortTextView.setEnabled(mEnableProxyCheckBox.isChecked());
		setView(view);

		// Configure the dialog.
		super.setDialogConfigurator(new DefaultConfigureProxyDialogConfigurator());

		// Call base.
		super.onCreate(savedInstanceState);

		// Call onCreate() of the dialog configurator.
		((DefaultConfigureProxyDialogConfigurator)getDialogConfigurator()).onCreate(this);
	}

	public String getHost() {
		return mHostTextView.getText().toString();
	}

	public int getPort() {
		try {
			String text = mPortTextView.getText().toString();
			return Integer.parseInt(text);
		} catch(NumberFormatException e) {
			// Empty or non-numeric text gives -1 rather than throwing. Callers must treat a
			// negative port as no value.
			return -1;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings({ "MethodDoesntCallSuperMethod", "unchecked" })
	@Override
	public JSAConfigureProxyDialog addButtonClickHandler(JSAOnEventListener<DialogEvent> handler) {
		// The cast holds because the base returns this dialog.
		return (JSAConfigureProxyDialog) super.addButtonClickHandler(handler);
	}

	public static class DialogFragment extends JSADialog.DialogFragment<DialogConfigurator> {

		private static final String HOST_SUGGESTION = "host_suggestion";
		private static final String PORT_SUGGESTION = "port_suggestion";

		/**
		 * @param context  Must not be null.
		 * @return A new instance that will produce a dialog with the default title.
		 * @see nz.co.meldavia.android.widget.dialog.JSAConfigureProxyDialog.DialogFragment#create(String, String, int)
		 */
		public static DialogFragment create(Context context) {
			return create(context.getString(R.string.JSAConfigureProxyDialog_title));
		}

		/**
		 * @param title  Must not be null.
		 * @return A new instance that will produce a dialog with the specified title.
		 * @see nz.co.meldavia.android.widget.dialog.JSAConfigureProxyDialog.DialogFragment#create(String, String, int)
		 */
		public static DialogFragment create(String title) {
			return create(title, DEFAULT_HOST_SUGGESTION, DEFAULT_PORT_SUGGESTION);
		}

		/**
		 * @param title            Must not be null.
		 * @param hostSuggestion   Suggestion for the host name field. Must not be null.
		 * @return A new instance that will produce a dialog with the specified title and suggestions.
		 */
		public static DialogFragment create(String title, String hostSuggestion, int portSuggestion) {
			if(title == null || hostSuggestion == null) throw new IllegalArgumentException();
			final DialogFragment fragment = new DialogFragment();
			fragment.putArgumentTitle(title);
			fragment.putArgumentString(HOST_SUGGESTION, hostSuggestion);
			fragment.putArgumentInt(PORT_SUGGESTION, portSuggestion);
			return fragment;
		}

		@Override
		public JSADialog onCreateDialogInternal(Bundle savedInstanceState) {
			final String title = getArgumentTitle();
			final String hostSuggestion = getArgumentString(HOST_SUGGESTION, null);
			// If the argument is missing, the port falls back to 0 and the host to null. A null
			// host then makes create() throw.
			final int portSuggestion = getArgumentInt(PORT_SUGGESTION, 0);
			return JSAConfigureProxyDialog.create(getActivity(), title, hostSuggestion, portSuggestion);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public JSAConfigureProxyDialog getDialog() {
			return (JSAConfigureProxyDialog) super.getDialog();
		}
	}

	/**
	 * Abstraction for a dialog configurator specific to the Configure Proxy dialog.
	 */
	public interface ConfigureProxyDialogConfigurator extends DialogConfigurator {

		/**
		 * Called when the dialog is created.
		 * @param dialog The dialog that is being created.
		 */
		void onCreate(JSAConfigureProxyDialog dialog);
	}

	/**
	 * The default dialog configurator for the configure proxy dialog.
	 * @see nz.co.meldavia.android.widget.dialog.JSAConfigureProxyDialog.ConfigureProxyDialogConfigurator
	 */
	@SuppressWarnings("WeakerAccess")
	public static class DefaultConfigureProxyDialogConfigurator extends DecisionDialogConfigurator implements ConfigureProxyDialogConfigurator {

		private static final long serialVersionUID = -145428351711271871L;

		public DefaultConfigureProxyDialogConfigurator() { }

		public DefaultConfigureProxyDialogConfigurator(String positiveButtonLabel, String negativeButtonLabel) {
			super(positiveButtonLabel, negativeButtonLabel);
		}

		public DefaultConfigureProxyDialogConfigurator(Context context, int positiveButtonResId, int negativeButtonResId) {
			super(context, positiveButtonResId, negativeButtonResId);
		}

		/** {@inheritDoc} */
		@Override
		public void configure(final JSADialog dialog) {
			// The cast requires this configurator to be attached only to a
			// JSAConfigureProxyDialog.
			final JSAConfigureProxyDialog proxyDialog = (JSAConfigureProxyDialog)dialog;
			proxyDialog.mEnableProxyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					updateDialogView(proxyDialog);
				}
			});
			// Syncs the enabled state once now; the listener keeps it in sync on later toggles.
			updateDialogView(proxyDialog);

			// Call base.
			super.configure(dialog);
		}

		/** {@inheritDoc} */
		@Override
		public void onCreate(JSAConfigureProxyDialog dialog) {
			updateDialogView(dialog);
		}

		protected void updateDialogView(JSAConfigureProxyDialog dialog) {
			dialog.mHostTextView.setEnabled(dialog.mEnableProxyCheckBox.isChecked());
			dialog.mPortTextView.setEnabled(dialog.mEnableProxyCheckBox.isChecked());
		}

		/** {@inheritDoc} */
		@Override
		protected void onPositiveButtonClick(JSADialog dialog) {
			final JSAConfigureProxyDialog proxyDialog = (JSAConfigureProxyDialog)dialog;

			// The base handling runs first. The system properties are written only afterwards.
			super.onPositiveButtonClick(dialog);

			if(proxyDialog.mEnableProxyCheckBox.isChecked()) {
				// The properties are stored as raw text, so an invalid port is stored exactly as
				// it was typed.
				System.getProperties().put("proxySet", "true");
				System.getProperties().put("proxyHost", proxyDialog.mHostTextView.getText().toString());
				System.getProperties().put("proxyPort", proxyDialog.mPortTextView.getText().toString());
			} else {
				// Clearing the checkbox removes all three properties, not just proxySet.
				System.getProperties().remove("proxySet");
				System.getProperties().remove("proxyHost");
				System.getProperties().remove("proxyPort");
			}
		}
	}
}
