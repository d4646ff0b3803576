/*
 * Abstract startup tab activity carrying a private networkReady flag, initially false.
 */
package com.privilia.mobile.android.util21.activity;

public abstract class NetworkDetectTabActivity extends StartupTabActivity {

    private boolean networkReady = false;

}
