/*
 * Abstract dialog activity base that carries a private networkReady flag, initially false.
 */
package com.privilia.mobile.android.util21.activity;

public abstract class BaseDialogNetworkDetectActivity extends BaseDialogActivity {

    private boolean networkReady = false;

}
