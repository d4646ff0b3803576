package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.api.client.util.BackOff;

import java.util.Collection;

/**
 * Stand-in for google-api-client-android's GoogleAccountCredential (its token source is Google Play
 * services, which no registry serves). It keeps the scopes and the chosen account and opens the
 * system account picker for Google accounts; it fetches no token.
 */
public class GoogleAccountCredential {

    private final Context context;
    private final String scope;
    private String accountName;
    private BackOff backOff;

    private GoogleAccountCredential(Context context, String scope) {
        this.context = context;
        this.scope = scope;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        StringBuilder sb = new StringBuilder("oauth2:");
        for (String s : scopes) {
            if (sb.length() > 7) sb.append(' ');
            sb.append(s);
        }
        return new GoogleAccountCredential(context, sb.toString());
    }

    public GoogleAccountCredential setBackOff(BackOff backOff) {
        this.backOff = backOff;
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
