/*
 * Takes a coupon code and an email address, checks them, and redeems the coupon with a server
 * request. The redeem button triggers validateInfo, which stops at the first invalid field or else
 * starts RedeemCouponAsyncTask. If the server accepts an app-wide coupon, the model flag is set,
 * the listener is notified and the dialog closes. For a single-tour coupon, the tour is marked in
 * the model and UpdateTourDbAsyncTask persists the change; only when that task ends is the
 * listener notified and the dialog closed. The progress dialog stays up from the request's start
 * until one of these paths ends. Any running task is cancelled in onDestroy.
 */
package com.alsanix.android.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTCouponResponse;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.server.job.MYTSubmitAppWideCouponJob;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTRaygunUtil;

/**
 * Dialog that lets the user enter and redeem a coupon code
 */
public class MYTEnterCouponDialogFragment extends MYTBaseDialog {
    public static final String TAG = "MYTEnterCouponDialogFragment";
    private static final String TOUR_VERSION_GROUP_ID_EXTRA = "TOUR_VERSION_GROUP_ID_EXTRA";

    private FragmentListener mFragmentListener;

    private View mParentContainer;
    private TextView mHeaderTextView;
    private View mHeaderDivider;
    private EditText mCouponEditText;
    private EditText mEmailEditText;
    private TextView mCouponNoteTextView;
    private TextView mCancelTextView;
    private TextView mRedeemTextView;
    private TextView mErrorTextView;
    private TextView mCouponMessageTextView;

    /**
     * Filled only when the one-argument newInstance supplied it; null after the no-argument
     * newInstance.
     */
    @Nullable
    private String mTourVersionGroupId;
    private boolean mViewsInitialised;

    /**
     * At most one progress dialog at a time, because showLoadingView always dismisses the previous
     * one before creating a new one.
     */
    private ProgressDialog mProgressDialog;

    /**
     * The current redeem task; goRedeemCoupon cancels a running one before starting a new one, so
     * results from two requests never mix.
     */
    private RedeemCouponAsyncTask mCouponTask;
    private UpdateTourDbAsyncTask mUpdateTourTask;

    /**
     * Listener that must be set through {@link #setFragmentListener(FragmentListener)}
     */
    public interface FragmentListener {
        void onCouponRedeemedSuccessfully();
    }

    public static MYTEnterCouponDialogFragment newInstance(@NonNull String tourVersionGroupId) {
        Bundle args = new Bundle();

        MYTEnterCouponDialogFragment fragment = new MYTEnterCouponDialogFragment();
        args.putString(TOUR_VERSION_GROUP_ID_EXTRA, tourVersionGroupId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Sets no arguments, which is why onCreate checks getArguments for null before reading the
     * key.
     */
    public static MYTEnterCouponDialogFragment newInstance() {
        return new MYTEnterCouponDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.enter_coupon_fragment, container, false);

        mParentContainer = rootView.findViewById(R.id.parent_container);
        mHeaderTextView = (TextView) rootView.findViewById(R.id.header_textview);
        mHeaderDivider = rootView.findViewById(R.id.header_divider);
        mCouponMessageTextView = (TextView) rootView.findViewById(R.id.coupon_message_textview);
        mCouponEditText = (EditText) rootView.findViewById(R.id.coupon_edittext);
        mEmailEditText = (EditText) rootView.findViewById(R.id.email_edittext);
        mCouponNoteTextView = (TextView) rootView.findViewById(R.id.coupon_note_textview);
        mErrorTextView = (TextView) rootView.findViewById(R.id.coupon_error_message_textview);
        mCancelTextView = (TextView) rootView.findViewById(R.id.cancel_button);
        mRedeemTextView = (TextView) rootView.findViewById(R.id.redeem_button);

        return rootView;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            if (getArguments().containsKey(TOUR_VERSION_GROUP_ID_EXTRA)) {
                mTourVersionGroupId = getArguments().getString(TOUR_VERSION_GROUP_ID_EXTRA);
            }
        }
        // Keeps MYTBaseDialog.onStart from resizing the window to three quarters of the screen.
        mResizeDialog = false;
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listener is held only in a field, so it must be set through setFragmentListener
        // before this point; otherwise the error is reported and the dialog closes without wiring
        // its buttons.
        if (mFragmentListener == null) {
            MYTRaygunUtil.sendException(new IllegalStateException("MYTEnterCouponDialogFragment - mFragmentListener cannot be null"));
            dismiss();
            return;
        }

        mCancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });

        mRedeemTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                validateInfo();
            }
        });

        mViewsInitialised = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateView();
    }

    /**
     * Because the instance is retained, onDestroy runs on final removal and not on rotation, so
     * the requests survive rotation but stop when the dialog really goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelRedeemCouponTask();
        cancelUpdateTourDbTask();
    }

    private void updateView() {
        if (isAdded() && mViewsInitialised) {
            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
            mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
            mHeaderTextView.setTextColor(colorPalette.getTextColor());
            mHeaderDivider.setBackgroundColor(colorPalette.getDividerColor());
            mCouponMessageTextView.setTextColor(colorPalette.getTextColor());
            mCouponEditText.setTextColor(colorPalette.getTextColor());
            mCouponEditText.setHintTextColor(colorPalette.getSecondaryColor());
            mEmailEditText.setTextColor(colorPalette.getTextColor());
            mEmailEditText.setHintTextColor(colorPalette.getSecondaryColor());
            mCouponNoteTextView.setTextColor(colorPalette.getTextColor());
            mCancelTextView.setTextColor(colorPalette.getTextColor());
            mRedeemTextView.setTextColor(colorPalette.getTitleBarColor());
            mErrorTextView.setTextColor(colorPalette.getDeleteButtonColor());
        }
    }

    private void showErrorMessage(String errorMessage) {
        mErrorTextView.setVisibility(View.VISIBLE);
        mErrorTextView.setText(errorMessage);
    }

    /**
     * Calling hideLoadingView first means a second call replaces the old progress dialog instead
     * of leaving it on screen.
     */
    private void showLoadingView() {
        hideLoadingView();
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.redeeming_coupon));
        mProgressDialog.show();
    }

    private void hideLoadingView() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    public void setFragmentListener(FragmentListener listener) {
        mFragmentListener = listener;
    }

    /**
     * Checks run in order and stop at the first failure: an empty coupon marks the coupon field,
     * and an empty email or one that fails Patterns.EMAIL_ADDRESS marks the email field. A coupon
     * made only of spaces is not empty and passes. A value with no @ fails the email check.
     */
    private void validateInfo() {
        String couponCode = mCouponEditText.getText().toString();
        if (TextUtils.isEmpty(couponCode)) {
            String errorMessage = getString(R.string.invalid_coupon);
            mCouponEditText.setError(errorMessage);
            return;
        }
        String emailAddress = mEmailEditText.getText().toString();
        if (TextUtils.isEmpty(emailAddress)) {
            String errorMessage = getString(R.string.invalid_email);
            mEmailEditText.setError(errorMessage);
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
            String errorMessage = getString(R.string.invalid_email);
            mEmailEditText.setError(errorMessage);
            return;
        }
        goRedeemCoupon(couponCode, emailAddress);
    }

    private void goRedeemCoupon(@NonNull String coupon, @NonNull String email) {
        // Any running request is cancelled first, so a double tap on redeem leaves only the newest
        // request alive.
        cancelRedeemCouponTask();
        mCouponTask = new RedeemCouponAsyncTask(getActivity(), coupon, email);
        mCouponTask.execute();
    }

    private void cancelRedeemCouponTask() {
        // Only a RUNNING task is cancelled (with interrupt); a pending or finished task is just
        // dropped when the field is cleared.
        if (mCouponTask != null && mCouponTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            mCouponTask.cancel(true);
        }
        mCouponTask = null;
    }

    /**
     * This method will store tour as used coupon both in model and DB
     */
    private void updateTourOnModel(int tourVersionGroupId) {
        // Marks the tour as having used a coupon and tells the model it changed, then starts the
        // database write. The progress dialog stays up until UpdateTourDbAsyncTask finishes.
        MYTTour tour = MYTApplication.getApplicationModel().getTour(tourVersionGroupId);
        tour.mUsedCoupons = true;
        MYTApplication.getApplicationModel().tourUpdated(tour);
        updateTourInDb(tourVersionGroupId);
    }

    private void cancelUpdateTourDbTask() {
        if (mUpdateTourTask != null && mUpdateTourTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            mUpdateTourTask.cancel(true);
        }
        mUpdateTourTask = null;
    }

    private void updateTourInDb(int tourVersionGroupId) {
        cancelUpdateTourDbTask();
        // The database task takes the group id as a string, so the int is converted here; for
        // example, 42 becomes "42".
        mUpdateTourTask = new UpdateTourDbAsyncTask(getActivity(), String.valueOf(tourVersionGroupId));
        mUpdateTourTask.execute();
    }

    /**
     * This {@link android.os.AsyncTask} will run in the background and redeem a coupon
     */
    private class RedeemCouponAsyncTask extends MYTServerRequestUtil.SubmitAppWideCouponAsyncTask {

        public RedeemCouponAsyncTask(final Context context, @NonNull String couponCode, @NonNull String email) {
            super(context, couponCode, email);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides an error left from an earlier failed attempt before the new request starts.
            mErrorTextView.setVisibility(View.GONE);
            showLoadingView();
        }

        @Override
        protected void onPostExecute(MYTSubmitAppWideCouponJob.SubmitCouponResponse response) {
            super.onPostExecute(response);
            // Success needs both a successful response and a coupon object; anything else takes
            // the error branch.
            if (response.wasSuccessful() && response.getCoupon() != null) {
                MYTCouponResponse coupon = response.getCoupon();
                // Handle different types of coupon (application-wide or just a single tour)
                if (coupon.isAppWideCoupon()) {
                    // Store the fact that an application-wide coupon has been used
                    MYTApplication.getApplicationModel().setHasUsedAppWideCoupon(true);
                    hideLoadingView();
                    mFragmentListener.onCouponRedeemedSuccessfully();
                    dismiss();
                } else {
                    // Store the fact that a coupon has been used for this tour
                    Integer tourVersionGroupId = coupon.getTourVersionGroupId();
                    // The loading view and dismissal are left to
                    // UpdateTourDbAsyncTask.onPostExecute, so the dialog closes only after the
                    // tour is saved.
                    updateTourOnModel(tourVersionGroupId);
                }
            } else {
                // Show error message
                String errorMessage = getString(response.getErrorMessage());
                showErrorMessage(errorMessage);
                // The dialog stays open after an error, so the user can correct the input and try
                // again.
                hideLoadingView();
            }
        }
    }

    private class UpdateTourDbAsyncTask extends MYTDatabaseUtil.UpdateTourCouponDBAsyncTask {

        public UpdateTourDbAsyncTask(final Context context, @NonNull final String tourVersionGroupId) {
            super(context, tourVersionGroupId);
        }

        @Override
        protected void onPostExecute(final Boolean hasUsedAtLeastOneCoupon) {
            super.onPostExecute(hasUsedAtLeastOneCoupon);
            // Ends the single-tour path: hides the progress dialog opened in onPreExecute,
            // notifies the listener and closes. The boolean result is not checked here.
            hideLoadingView();
            mFragmentListener.onCouponRedeemedSuccessfully();
            dismiss();
        }
    }
}
