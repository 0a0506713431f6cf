package com.alsanix.android.server;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor which adds the device id header to every request
 */
class MYTDeviceUuidInterceptor implements Interceptor
{
    static final String DEVICE_UUID_HEADER = "X-Device-UUID";

    private final String mDeviceUuid;


    /**
     * Constructor
     * @param deviceUuid The device id, or null if the device has none
     */
    public MYTDeviceUuidInterceptor(String deviceUuid)
    {
        // Fixed for the life of this interceptor, so every request it sees gets the same id.
        mDeviceUuid = deviceUuid;
    }


    /**
     * Add the device id header to a request
     * @param chain The interceptor chain
     * @return The response
     * @throws IOException
     */
    @Override
    public Response intercept(Chain chain) throws IOException
    {
        Request request = chain.request();

        // Without an id the request goes out unchanged; OkHttp refuses null header values.
        if (mDeviceUuid != null)
        {
            // header() replaces any value the request already carries, so only one id is sent.
            request = request.newBuilder()
                    .header(DEVICE_UUID_HEADER, mDeviceUuid)
                    .build();
        }

        return chain.proceed(request);
    }
}
