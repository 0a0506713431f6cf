/*
 * Builds the single Retrofit service used to talk to the guide server, and wraps the app's server
 * jobs in async tasks and intent services. giveMeRetrofit chains provideHttpClient,
 * provideRetrofit and provideTalveRixService, which delegate to createOkHttpClient and
 * createRetrofit. The result is cached in a static field alongside the server setting it was built
 * with. The base URL comes from serverUrl, so setting the SERVER_PROPERTY system property
 * redirects every relative endpoint of MYTService. Each nested task or service class only pairs
 * one job with the bundle that job's own buildBundle makes.
 */
package com.alsanix.android.server;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTEvent;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.server.job.MYTDownloadAppImagesJob;
import com.alsanix.android.server.job.MYTDownloadTourFileJob;
import com.alsanix.android.server.job.MYTFetchCoverImagesJob;
import com.alsanix.android.server.job.MYTGetRedeemedCouponsJob;
import com.alsanix.android.server.job.MYTGetUserLocationJob;
import com.alsanix.android.server.job.MYTLoadEventsFromServerJob;
import com.alsanix.android.server.job.MYTSubmitAppWideCouponJob;
import com.alsanix.android.server.job.MYTSubmitCouponJob;

import java.util.List;
import java.util.Locale;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;
import nz.co.meldavia.android.util.JSAApplicationUtil;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Util class to fetch data from the server
 */
public class MYTServerRequestUtil
{
    /**
     * Cached service shared by all callers; it is only read or replaced inside the synchronized
     * giveMeRetrofit, so it is guarded by the class lock.
     */
    private static MYTService mTalveRixService;

    /**
     * The Java system property that points the app at another server than its own hosts, e.g.
     * "http://127.0.0.1:8080" for the replacement content server on this machine (README).
     */
    public static final String SERVER_PROPERTY = "myt.server";

    /**
     * The server setting mTalveRixService was built with, so a changed setting builds it anew.
     */
    private static String mTalveRixServiceServer;

    /**
     * Defines the User-Agent string we want to pass to the server
     *
     * @param tour The tour
     * @return The user agent string
     */
    public static String buildUserAgentString(MYTTour tour)
    {
        // The tour must be non-null. Example: app id 12, tour id 34, version 2.1, SDK 28 and
        // locale en_US give "app_12_tour_34 2.1 (Android; 28; en_US)".
        return "app_"
                + MYTApplication.getApplicationModel().getAppData().mAppId
                + "_tour_" + tour.mID
                + " "
                + JSAApplicationUtil.getAppVersionName(MYTApplication.getContext())
                + " (Android; " + Build.VERSION.SDK_INT + "; " + Locale.getDefault().toString() + ")";
    }


    private static OkHttpClient provideHttpClient()
    {
        return createOkHttpClient();
    }


    private static Retrofit provideRetrofit(OkHttpClient okHttpClient)
    {
        return createRetrofit(okHttpClient, MYTApplication.getJsonMapper());
    }


    private static MYTService provideTalveRixService(Retrofit retrofit)
    {
        return retrofit.create(MYTService.class);
    }


    public synchronized static MYTService giveMeRetrofit()
    {
        String server = System.getProperty(SERVER_PROPERTY);
        if (mTalveRixService == null || !TextUtils.equals(server, mTalveRixServiceServer))
        {
            // A rebuild also makes a new OkHttpClient, so the device id and interceptors are
            // captured afresh for the new service.
            mTalveRixService = provideTalveRixService(provideRetrofit(provideHttpClient()));
            mTalveRixServiceServer = server;
        }
        return mTalveRixService;
    }


    public static OkHttpClient createOkHttpClient()
    {
        // Network interceptors run in the order they are added, so the platform and device headers
        // are set before the Authorization header. When the server still answers with an
        // authentication challenge, the authenticator retries once with fresh credentials and
        // gives up if the same credential was already sent.
        return new OkHttpClient.Builder()
                .addNetworkInterceptor(platformInterceptor())
                .addNetworkInterceptor(deviceUuidInterceptor())
                .addNetworkInterceptor(accessTokenInterceptor())
                .authenticator(authenticator())
                .build();
    }


    private static Retrofit createRetrofit(OkHttpClient httpClient, ObjectMapper objectMapper)
    {
        // Retrofit resolves the relative "api/v2/..." paths against this base, and Retrofit's
        // builder rejects a base URL whose path does not end in a slash, so an overriding value
        // with a path needs a trailing slash.
        return new Retrofit.Builder()
                .baseUrl(serverUrl("https://app.guidebook-service.example"))
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .client(httpClient)
                .build();
    }


    /**
     * The given host of the code, or the server the SERVER_PROPERTY setting names instead.
     */
    public static HttpUrl serverUrl(String defaultUrl)
    {
        // The property is read on every call, and HttpUrl.get throws IllegalArgumentException if
        // the configured value is not a valid http or https URL.
        return HttpUrl.get(System.getProperty(SERVER_PROPERTY, defaultUrl));
    }


    private static MYTPlatformRequestInterceptor platformInterceptor()
    {
        return new MYTPlatformRequestInterceptor();
    }


    private static MYTDeviceUuidInterceptor deviceUuidInterceptor()
    {
        // ANDROID_ID is read once per client build, so every request from that client carries the
        // same value.
        String id = android.provider.Settings.Secure.getString(MYTApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        return new MYTDeviceUuidInterceptor(id);
    }


    private static MYTAuthenticator authenticator()
    {
        // The application model is passed rather than its id and token, so the authenticator reads
        // the current credentials each time it runs.
        return new MYTAuthenticator(MYTApplication.getApplicationModel());
    }


    private static MYTAccessTokenInterceptor accessTokenInterceptor()
    {
        // Like the authenticator, the interceptor reads the app id and token from the model on
        // every request, so a token that changes later is picked up without rebuilding the client.
        return new MYTAccessTokenInterceptor(MYTApplication.getApplicationModel());
    }


    public interface MYTService
    {
        @GET
        Call<ResponseBody> loadEvents(@Url String url);

        /**
         * Every endpoint returns a raw ResponseBody, which Retrofit passes through without using
         * the Jackson converter, so callers parse the body themselves.
         */
        @GET("api/v2/app")
        Call<ResponseBody> getAppData(@Query("language") String language);

        @GET("api/v2/collections/{collectionId}/items")
        Call<ResponseBody> getCollectionItems(@Path("collectionId") String collectionId, @Query("page") String page, @Query("per_page") String per_page, @Query("since") String since);

        // ====== app coupons
        @GET("api/v2/coupon_redemptions")
        Call<ResponseBody> getRedeemedCoupons(@Query("email_address") String email_address);


        /**
         * The coupon code is placed into the path and is URL-encoded by Retrofit, while the email
         * goes in the query string.
         */
        @POST("api/v2/coupons/{coupon}/redeem")
        Call<ResponseBody> submitAppWideCoupon(@Path("coupon") String couponCode, @Query("email_address") String email_address);

        // ====== tour coupons
        @POST("api/v2/tours/{tourVersionGroupId}/coupons/{coupon}/redeem")
        Call<ResponseBody> submitCoupon(@Path("tourVersionGroupId") String tourVersionGroupId, @Path("coupon") String couponCode, @Query("email_address") String email_address);
    }


    public static class FetchCalendarEventsAsyncTask extends JSABackgroundJobAsyncTask<List<MYTEvent>>
    {
        public FetchCalendarEventsAsyncTask(@NonNull Context context, @NonNull String url)
        {
            // The URL is packed into the job's bundle, and the job's result type must match the
            // List<MYTEvent> this task is declared with.
            super(new MYTLoadEventsFromServerJob(), context, MYTLoadEventsFromServerJob.buildBundle(url));
        }
    }


    public static class GetRedeemedCouponsAsyncTask extends JSABackgroundJobAsyncTask<MYTGetRedeemedCouponsJob.GetCouponsResponse>
    {
        public GetRedeemedCouponsAsyncTask(Context context, @NonNull String emailAddress)
        {
            super(new MYTGetRedeemedCouponsJob(), context, MYTGetRedeemedCouponsJob.buildBundle(emailAddress));
        }
    }


    public static class SubmitAppWideCouponAsyncTask extends JSABackgroundJobAsyncTask<MYTSubmitAppWideCouponJob.SubmitCouponResponse>
    {
        public SubmitAppWideCouponAsyncTask(Context context, @NonNull String couponCode, @NonNull String emailAddress)
        {
            super(new MYTSubmitAppWideCouponJob(), context, MYTSubmitAppWideCouponJob.buildBundle(couponCode, emailAddress));
        }
    }


    public static class SubmitCouponAsyncTask extends JSABackgroundJobAsyncTask<MYTSubmitCouponJob.SubmitCouponResponse>
    {
        public SubmitCouponAsyncTask(Context context, @NonNull String tourVersionGroupId, @NonNull String couponCode, @NonNull String emailAddress)
        {
            super(new MYTSubmitCouponJob(), context, MYTSubmitCouponJob.buildBundle(tourVersionGroupId, couponCode, emailAddress));
        }
    }


    public static class FetchUserLocationIntentService extends LoggedBackgroundJobIntentService
    {
        public FetchUserLocationIntentService()
        {
            super(new MYTGetUserLocationJob());
        }

        public static void startService(Context context)
        {
            startService(context, FetchUserLocationIntentService.class);
        }
    }


    public static class FetchAppImagesIntentService extends LoggedBackgroundJobIntentService
    {
        public FetchAppImagesIntentService()
        {
            super(new MYTDownloadAppImagesJob());
        }

        public static void startService(Context context, MYTAppData.ImagesData imagesData)
        {
            startService(context, FetchAppImagesIntentService.class, MYTDownloadAppImagesJob.buildBundle(imagesData));
        }
    }


    public static class FetchCoverImagesIntentService extends LoggedBackgroundJobIntentService
    {
        public FetchCoverImagesIntentService()
        {
            super(new MYTFetchCoverImagesJob());
        }

        public static void startService(Context context, List<MYTTour> tourList)
        {
            startService(context, FetchCoverImagesIntentService.class, MYTFetchCoverImagesJob.buildBundle(tourList));
        }
    }


    public static class DownloadTourFileAsyncTask extends JSABackgroundJobAsyncTask<Boolean>
    {
        public DownloadTourFileAsyncTask(Context context, MYTTour tour)
        {
            // Both this task and DownloadTourFileIntentService run the same job, keyed only by the
            // tour's version group id.
            super(new MYTDownloadTourFileJob(), context, MYTDownloadTourFileJob.buildBundle(tour.mVersionGroupID));
        }
    }


    public static class DownloadTourFileIntentService extends LoggedBackgroundJobIntentService
    {
        public DownloadTourFileIntentService()
        {
            super(new MYTDownloadTourFileJob());
        }

        public static void startService(Context context, MYTTour tour)
        {
            startService(context, DownloadTourFileIntentService.class, MYTDownloadTourFileJob.buildBundle(tour.mVersionGroupID));

            // The tour is flagged and the model notified right after the service is queued, so
            // observers can show the download as starting before the job itself reports anything.
            tour.setInitialisingDownload(true);
            MYTApplication.getApplicationModel().tourUpdated(tour);
        }
    }


    private static class LoggedBackgroundJobIntentService extends JSABackgroundJobIntentService
    {
        LoggedBackgroundJobIntentService(JSABackgroundJob<?> job)
        {
            // Uses a retry count of 1, and a delay of 30000 ms when debugging or 0 otherwise, for
            // every intent service above.
            super(job, 1, MYTApplication.isDebugging() ? 30000L : 0L);
        }

        LoggedBackgroundJobIntentService(JSABackgroundJob<?> job, int maximumRetries)
        {
            // Same as the other constructor but lets a subclass choose its own retry count.
            super(job, maximumRetries, MYTApplication.isDebugging() ? 30000L : 0L);
        }
    }
}
