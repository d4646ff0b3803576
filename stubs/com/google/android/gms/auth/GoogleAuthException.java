/*
 * Stand-in for Google Play services' GoogleAuthException (play-services-basement is not served on
 * Maven Central): the failure GoogleAccountCredential.getToken reports when no token comes.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
