/*
 * Stand-in for google-api-client-android's GoogleAccountCredential (its token source is Google Play
 * services, which no registry serves). It keeps the chosen account and opens the system account
 * picker for Google accounts; it fetches no token.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.api.client.util.BackOff;

import java.util.Collection;

public class GoogleAccountCredential {

    private String accountName;

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setBackOff(BackOff backOff) {
        return this;
    }

    public final GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public final String getSelectedAccountName() {
        return accountName;
    }

    public final Intent newChooseAccountIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"},
                false, null, null, null, null);
    }
}
