/*
 * Stand-in for Google Play services' ConnectionResult (play-services-base is not served on Maven
 * Central): only the status code the app compares against.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
