// Stand-in for Google Play services (not to be had without the Play services host): the result of
// a failed connection, which this stand-in never reports.
package com.google.android.gms.common;

public class ConnectionResult {
}
