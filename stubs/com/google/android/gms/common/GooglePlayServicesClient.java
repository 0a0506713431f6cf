// Stand-in for the old Google Play services client type (com.google.android.gms.common.GooglePlayServicesClient),
// gone from every served Play services release. Only its failure listener is used here; GoogleApiClient reports
// failures through the same method signature.
package com.google.android.gms.common;

/**
 * Declares no connect(), disconnect() or connection callbacks, unlike the real interface.
 */
public interface GooglePlayServicesClient {

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
