// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), which no registry serves
// for the support-library era this code is built on: the outcome of a failed GoogleApiClient.connect(), which here
// is always that the device has no location service.
package com.google.android.gms.common;

/**
 * No error code, resolution or methods here, unlike Play services' ConnectionResult.
 */
public final class ConnectionResult {
}
