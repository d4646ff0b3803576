/*
 * Stand-in for Google Play services' UserRecoverableAuthException (play-services-basement is not
 * served on Maven Central): the failure GoogleAccountCredential.getToken reports when the user must
 * act first, carrying the intent that asks for it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
