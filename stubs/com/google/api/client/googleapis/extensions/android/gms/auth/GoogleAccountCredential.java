/*
 * Stand-in for google-api-client-android's GoogleAccountCredential (its token source is Google Play
 * services, which no registry serves). It keeps the scopes and the chosen account and opens the
 * system account picker for Google accounts; the token of the chosen account and scopes is asked
 * of the system AccountManager, in place of Play services, and its consent intent, where it gives
 * one, is reported as UserRecoverableAuthException.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.util.BackOff;

import java.io.IOException;
import java.util.Collection;

public class GoogleAccountCredential {

    private final Context context;
    private final String scope;
    private String accountName;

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

    public String getToken() throws IOException, GoogleAuthException {
        try {
            Bundle answer = AccountManager.get(context).getAuthToken(
                    new Account(accountName, "com.google"), scope, null, false, null, null).getResult();
            Intent consent = answer.getParcelable(AccountManager.KEY_INTENT);
            if (consent != null) {
                throw new UserRecoverableAuthException("Consent needed for " + accountName, consent);
            }
            String token = answer.getString(AccountManager.KEY_AUTHTOKEN);
            if (token == null) {
                throw new GoogleAuthException("No token for " + accountName);
            }
            return token;
        } catch (OperationCanceledException | AuthenticatorException e) {
            throw new GoogleAuthException(e.getMessage());
        }
    }
}
