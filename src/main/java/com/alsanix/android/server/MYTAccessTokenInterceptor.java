package com.alsanix.android.server;

import com.alsanix.android.core.MYTApplicationModel;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor which adds the access token header to every request
 */
class MYTAccessTokenInterceptor implements Interceptor
{
    private final MYTApplicationModel mApplicationModel;

    
    /**
     * Constructor
     * @param applicationModel The application data
     */
    public MYTAccessTokenInterceptor(MYTApplicationModel applicationModel)
    {
        mApplicationModel = applicationModel;
    }


    /**
     * Add the access token header to a request
     * @param chain The interceptor chain
     * @return The response
     * @throws IOException
     */
    @Override
    public Response intercept(Chain chain) throws IOException
    {
        // Runs on every request, so the header always carries the current app ID and token.
        Request request = chain.request();

        Integer id = mApplicationModel.getAppData().mAppId;
        String token = mApplicationModel.getAppData().mToken;

        // A null ID becomes the text "null" through String.valueOf and is sent that way.
        String credential = Credentials.basic(String.valueOf(id), token);

        // header() replaces any existing Authorization value rather than adding a second one.
        request = request.newBuilder()
                .header("Authorization", credential)
                .build();

        return chain.proceed(request);
    }
}
