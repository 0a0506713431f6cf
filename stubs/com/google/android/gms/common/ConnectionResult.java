// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), which no registry serves
// for the support-library era this code is built on: the outcome of GoogleApiClient.connect().
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    /** The device has no service that the requested API runs on (here: no location service). */
    public static final int SERVICE_MISSING = 1;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public boolean isSuccess() {
        return mErrorCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "ConnectionResult{" + (mErrorCode == SUCCESS ? "SUCCESS" : mErrorCode == SERVICE_MISSING ? "SERVICE_MISSING" : String.valueOf(mErrorCode)) + "}";
    }
}
