package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import nz.co.meldavia.android.R;

/**
 *
 * This class can be used to display an image with a title.
 *
 */
public class JSAImageDialog extends JSADialog {

    protected ImageView mImageView;

    protected int mImageResourceId;

    /**
     * Initializes a new instance of the {@link JSAImageDialog} class.
     *
     * @param context
     *            The context (ex: an {@link android.app.Activity} instance).
     */
    protected JSAImageDialog(Context context) {
        super(context);
    }

    /**
     * Initializes a new instance of the {@link JSAImageDialog} class.
     *
     * @param context
     *            The context (ex: an {@link android.app.Activity} instance).
     * @param theme
     *            The theme for the dialog.
     */
    protected JSAImageDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Initializes a new instance of the {@link JSAImageDialog} class.
     *
     * @param context
     *            The context (ex: an {@link android.app.Activity} instance).
     * @param cancelable
     *            A value indicating whether the dialog is cancelable.
     * @param cancelListener
     *            The cancel listener for the dialog.
     */
    protected JSAImageDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Initializes a new instance of the {@link JSAImageDialog} class.
     *
     * @param context
     *            The context (ex: an {@link android.app.Activity} instance).
     * @param dialogConfigurator
     *            {@link DialogConfigurator} to configure the {@link JSAImageDialog}.
     */
    protected JSAImageDialog(Context context, DialogConfigurator dialogConfigurator) {
        // This constructor always makes the dialog cancelable with no cancel listener.
        super(context, true, null, dialogConfigurator);
    }

    /**
     * Creates and initializes a new {@link JSAImageDialog} instance.
     *
     * @param context
     *            The application context (ex: an {@link android.app.Activity} instance).
     * @param title
     *            The title to be displayed by the dialog.
     * @return An initialized {@link JSAImageDialog} instance.
     */
    public static JSAImageDialog create(Context context, String title) {
        JSAImageDialog dlg = new JSAImageDialog(context);
        dlg.setTitle(title);
        return dlg;
    }

    /**
     * Creates and initializes a new {@link JSAImageDialog} instance.
     *
     * @param context
     *            The application context (ex: an {@link android.app.Activity} instance).
     * @param title
     *            The title to be displayed by the dialog.
     * @param resourceId
     *            The resource Id of the image associated with this dialog.
     * @return An initialized {@link JSAImageDialog} instance.
     */
    public static JSAImageDialog create(Context context, String title, int resourceId) {
        JSAImageDialog dlg = new JSAImageDialog(context);
        dlg.setTitle(title);
        dlg.setImageResourceId(resourceId);
        return dlg;
    }

    /**
     * Creates and initializes a new {@link JSAImageDialog} instance.
     *
     * @param context
     *            The application context (ex: an {@link android.app.Activity} instance).
     * @param title
     *            The title to be displayed by the dialog.
     * @param resourceId
     *            The resource Id of the image associated with this dialog.
     * @param dialogConfigurator
     *            {@link DialogConfigurator} to configure the {@link JSAImageDialog}.
     * @return An initialized {@link JSAImageDialog} instance.
     */
    public static JSAImageDialog create(Context context, String title, int resourceId, DialogConfigurator dialogConfigurator) {
        JSAImageDialog dlg = new JSAImageDialog(context, dialogConfigurator);
        dlg.setTitle(title);
        dlg.setImageResourceId(resourceId);
        return dlg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // The layout is inflated on each onCreate, so mImageView stays null until the dialog is
        // first created.
        View contentView = inflater.inflate(R.layout.jsa__image_dialog, null);

        mImageView = (ImageView) contentView.findViewById(R.id.imageview);

        // Zero means no image was set, and the layout's own image is kept.
        if (mImageResourceId != 0) {
            mImageView.setImageResource(mImageResourceId);
        }

        // The view must be set before super.onCreate, which installs the content and runs the
        // configurator.
        setView(contentView);
        super.onCreate(savedInstanceState);
    }

    /**
     * Set image resource id.
     *
     * @param imageResourceId The resource Id of the image associated with this dialog.
     * @return this image dialog
     */
    public JSAImageDialog setImageResourceId(int imageResourceId) {
        // An unchanged id skips the reload; passing 0 after an image is shown stores 0 and calls
        // setImageResource with it.
        if (imageResourceId == mImageResourceId) {
            return this;
        }
        mImageResourceId = imageResourceId;
        // Before onCreate there is no view yet; the stored id is applied when the layout is
        // inflated.
        if (mImageView != null) {
            mImageView.setImageResource(mImageResourceId);
        }
        return this;
    }
}
