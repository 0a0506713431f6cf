// Stand-in for Google Play services' Api (com.google.android.gms.common.api): an API that a GoogleApiClient is
// built with (LocationServices.API).
package com.google.android.gms.common.api;

/**
 * Not generic over options here, unlike Play services' Api<O>.
 */
public final class Api {
}
