// Stand-in for Google Play services: the name of an API that a GoogleApiClient is built for.
package com.google.android.gms.common.api;

public final class Api {
}
