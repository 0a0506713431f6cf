/*
 * Submits an app-wide coupon code with an email address and turns the outcome into a
 * SubmitCouponResponse. execute reads both values from the Bundle made by buildBundle and sends
 * them through the Retrofit service. On a 2xx reply it parses the body with Gson into a
 * MYTJsonCouponResponse, kept alongside the HTTP code. Being offline, an IOException or
 * handleException give DEFAULT_ERROR_CODE with no coupon, while a non-2xx reply keeps its status
 * code, which getErrorMessage maps to a string resource.
 */
package com.alsanix.android.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alsanix.android.R;
import com.alsanix.android.data.MYTCouponResponse;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.server.model.MYTJsonCouponResponse;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSANetworkUtil;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class MYTSubmitAppWideCouponJob extends MYTBaseServerJob<MYTSubmitAppWideCouponJob.SubmitCouponResponse> {

    private static final String COUPON_EXTRA = "COUPON_EXTRA";
    private static final String EMAIL_EXTRA = "EMAIL_EXTRA";

    public static Bundle buildBundle(@NonNull String couponCode, @NonNull String email) {
        Bundle args = new Bundle();
        args.putString(COUPON_EXTRA, couponCode);
        args.putString(EMAIL_EXTRA, email);
        return args;
    }

    @Override
    public SubmitCouponResponse execute(Context context, Bundle bundle, Handler foregroundHandler, JSAStoppableProcess stoppable) throws Exception {
        if (!JSANetworkUtil.isNetworkConnected(context)) {
            // Can't do the request, done
            return new SubmitCouponResponse(SubmitCouponResponse.DEFAULT_ERROR_CODE);
        }

        // The bundle must not be null here: a missing key only yields a null string, but a null
        // bundle throws.
        String couponCode = bundle.getString(COUPON_EXTRA);
        String email = bundle.getString(EMAIL_EXTRA);
        Call<ResponseBody> request = MYTServerRequestUtil.giveMeRetrofit().submitAppWideCoupon(couponCode, email);
        Response<ResponseBody> response = null;
        try {
            // Only IOException is caught here, so other exception types, including Gson parse
            // errors further down, leave execute.
            response = request.execute();
        } catch (IOException e) {
            Log.e("MYT", "Exception performing request: ", e);
            // Can't do the request, done
            return new SubmitCouponResponse(SubmitCouponResponse.DEFAULT_ERROR_CODE);
        }

        if (response != null && !response.isSuccessful() && response.body() != null) {
            // The body of a failed request is not read, so release it
            response.body().close();
        }

        if (response == null || !response.isSuccessful()) {
            Log.e("MYT", "REQUEST UNSUCCESSFUL");
            // Request was unsuccessful, done
            return new SubmitCouponResponse(response == null ? SubmitCouponResponse.DEFAULT_ERROR_CODE : response.code());
        }

        InputStream is = response.body().byteStream();
        // The body bytes are read with one call into a buffer sized by available(), then decoded
        // as UTF-8.
        byte[] data = new byte[is.available()];
        is.read(data);
        is.close();
        String json = new String(data, "UTF-8");
        Gson gson = new GsonBuilder().create();
        Type typeToken = new TypeToken<MYTJsonCouponResponse>() {
        }.getType();
        MYTCouponResponse coupon = gson.fromJson(json, typeToken);
        // The code here can be any 2xx value, but wasSuccessful accepts only 200, so a 201 reply
        // holds a coupon and still reports false.
        return new SubmitCouponResponse(response.code(), coupon);
    }

    @Override
    public SubmitCouponResponse handleException(Context context, Bundle bundle, Exception exception, Handler foregroundHandler, JSAStoppableProcess stoppable) {
        Log.e("MYT", "Exception in " + getClass().getSimpleName(), exception);
        MYTRaygunUtil.sendException(exception);
        // Every return path of this job, this one included, gives a SubmitCouponResponse rather
        // than null, and the -1 code maps to the default message.
        return new SubmitCouponResponse(SubmitCouponResponse.DEFAULT_ERROR_CODE);
    }

    @Override
    String getFileName() {
        return null;
    }

    /**
     * This is an inner, non-static class, so each instance is tied to an enclosing job and code
     * outside the job needs a job instance to construct one.
     */
    public class SubmitCouponResponse {

        /**
         * Marks results that have no HTTP status: being offline, an IOException, or a handled
         * exception.
         */
        public static final int DEFAULT_ERROR_CODE = -1;

        private final int code;
        @Nullable
        private final MYTCouponResponse mCoupon;

        /**
         * The parameter named errorMessage holds a status code or DEFAULT_ERROR_CODE, and the
         * coupon stays null.
         */
        public SubmitCouponResponse(int errorMessage) {
            this.code = errorMessage;
            mCoupon = null;
        }

        public SubmitCouponResponse(int responseCode, @NonNull MYTCouponResponse coupon) {
            this.code = responseCode;
            mCoupon = coupon;
        }

        public boolean wasSuccessful() {
            return code == 200;
        }

        @StringRes
        public int getErrorMessage() {
            // Starts from the default message, which stays for -1, 400 and any unlisted code such
            // as 500.
            @StringRes int errorMessage = R.string.default_coupon_error_message;

            switch (code) {
                case 400:
                    // Bad method call
                    errorMessage = R.string.default_coupon_error_message;
                    break;
                case 410:
                    errorMessage = R.string.coupon_cancelled_message;
                    break;
                case 403:
                    errorMessage = R.string.coupon_already_redeemed_message;
                    break;
                case 404:
                    errorMessage = R.string.coupon_not_found_message;
                    break;
            }

            return errorMessage;
        }

        @Nullable
        public MYTCouponResponse getCoupon() {
            return mCoupon;
        }

    }
}
