package com.alsanix.android.server;

import com.alsanix.android.core.MYTApplicationModel;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Authenticator which adds the access token header when the server asks for authentication
 */
class MYTAuthenticator implements Authenticator
{
    private final MYTApplicationModel mApplicationModel;


    /**
     * Constructor
     * @param applicationModel The application data
     */
    MYTAuthenticator(MYTApplicationModel applicationModel)
    {
        mApplicationModel = applicationModel;
    }


    /**
     * Add the access token header to a request
     * @param route The route
     * @param response The response
     * @return The request with the access token header, or null if there is no ID or token
     * @throws IOException
     */
    @Override
    public Request authenticate(Route route, Response response) throws IOException
    {
        // Called after a 401 response; returning null stops the retry and passes that response
        // back to the caller.
        Integer id = mApplicationModel.getAppData().mAppId;
        String token = mApplicationModel.getAppData().mToken;

        // Both the ID and the token must be present, otherwise no retry is made.
        if (id != null && token != null)
        {
            String credential = Credentials.basic(String.valueOf(id), token);
            if (credential.equals(response.request().header("Authorization")))
            {
                return null;
            }
            return response.request().newBuilder().header("Authorization", credential).build();
        }

        return null;
    }
}
