package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (play-services-base is not served on Maven
 * Central): only the status code the app compares against.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;

    public static final int SERVICE_MISSING = 1;
}
