/*
 * Abstract startup activity carrying a private networkReady flag, initially false.
 */
package com.privilia.mobile.android.util21.activity;

public abstract class NetworkDetectActivity extends StartupActivity {

    private boolean networkReady = false;

}
