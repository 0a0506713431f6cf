/*
 * Asks the server which coupons a given email address has redeemed and wraps the result with its
 * HTTP status code. execute reads the email from the bundle made by buildBundle and runs the
 * request on the calling thread. It parses a successful body as a JSON list of coupons with Gson
 * and returns a GetCouponsResponse. No network, an I/O error on the request and a missing response
 * yield DEFAULT_ERROR_CODE, while a non-success response keeps its HTTP code.
 */
package com.alsanix.android.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alsanix.android.data.MYTCouponResponse;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.server.model.MYTJsonCouponResponse;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSANetworkUtil;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class MYTGetRedeemedCouponsJob extends MYTBaseServerJob<MYTGetRedeemedCouponsJob.GetCouponsResponse> {
    private static final String EMAIL_EXTRA = "EMAIL_EXTRA";

    public static Bundle buildBundle(@NonNull final String email) {
        Bundle bundle = new Bundle();

        bundle.putString(EMAIL_EXTRA, email);

        return bundle;
    }

    @Override
    public GetCouponsResponse execute(final Context context, final Bundle bundle, final Handler handler, final JSAStoppableProcess stoppableProcess) throws Exception {
        if (!JSANetworkUtil.isNetworkConnected(context)) {
            return new GetCouponsResponse(GetCouponsResponse.DEFAULT_ERROR_CODE);
        }

        String email = bundle.getString(MYTGetRedeemedCouponsJob.EMAIL_EXTRA);

        Call<ResponseBody> call = MYTServerRequestUtil.giveMeRetrofit().getRedeemedCoupons(email);

        Response<ResponseBody> response = null;

        try {
            response = call.execute();
        } catch (IOException e) {
            Log.e("MYT", "Exception performing request: ", e);
            return new GetCouponsResponse(GetCouponsResponse.DEFAULT_ERROR_CODE);
        } finally {
            if (response != null && ((ResponseBody) response.body()) != null) {
                ((ResponseBody) response.body()).close();
            }
        }

        if (response != null && response.isSuccessful()) {

            InputStream is = response.body().byteStream();
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");

            Gson gson = new GsonBuilder().create();

            // The type token gives Gson the element type, which a plain List class would not
            // carry.
            List coupons = gson.fromJson(json, new TypeToken<List<MYTJsonCouponResponse>>() {
            }.getType());

            return new GetCouponsResponse(response.code(), coupons);

        } else {
            Log.e("MYT", "REQUEST UNSUCCESSFUL");
            // An unsuccessful response, for example a 404, returns its own status with an empty
            // coupon list.
            return new GetCouponsResponse(response == null ? GetCouponsResponse.DEFAULT_ERROR_CODE : response.code());
        }
    }

    @Override
    public GetCouponsResponse handleException(final Context context, final Bundle bundle, final Exception e, final Handler handler, final JSAStoppableProcess stoppableProcess) {
        Log.e("MYT", "Exception in " + getClass().getSimpleName(), e);

        MYTRaygunUtil.sendException(e);

        // Any exception passed in is logged, reported and turned into a response carrying
        // DEFAULT_ERROR_CODE.
        return new GetCouponsResponse(GetCouponsResponse.DEFAULT_ERROR_CODE);
    }

    @Override
    String getFileName() {
        // This job writes no file, so it has no file name.
        return null;
    }

    /**
     * An inner class, so each instance is tied to an enclosing job instance.
     */
    public class GetCouponsResponse {
        /**
         * Marks failures that have no HTTP status, such as no network or a request exception.
         */
        public static final int DEFAULT_ERROR_CODE = -1;

        private final int code;
        /**
         * Filled by copying from the constructor argument, and left empty by the code-only
         * constructor.
         */
        private final List<MYTCouponResponse> mCoupons = new ArrayList<>();

        public GetCouponsResponse(final int code) {
            this.code = code;
        }

        public GetCouponsResponse(final int code, @NonNull final List<MYTCouponResponse> coupons) {
            this.code = code;

            mCoupons.addAll(coupons);
        }

        /**
         * Only status 200 counts as success; a 201 or 204 response would report false.
         */
        public boolean wasSuccessful() {
            return code == 200;
        }

        @NonNull
        public List<MYTCouponResponse> getCoupons() {
            return mCoupons;
        }
    }
}
