package com.alsanix.android.server;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor which tells the server the platform of the app on every request
 */
class MYTPlatformRequestInterceptor implements Interceptor
{
    static final String PLATFORM_HEADER = "X-Platform";
    static final String PLATFORM = "android";


    /**
     * Add the platform header to a request
     * @param chain The interceptor chain
     * @return The response
     * @throws IOException
     */
    @Override
    public Response intercept(Chain chain) throws IOException
    {
        // header() replaces any earlier X-Platform value, so exactly one is sent, even if the
        // caller set its own.
        Request request = chain.request().newBuilder()
                .header(PLATFORM_HEADER, PLATFORM)
                .build();

        return chain.proceed(request);
    }
}
