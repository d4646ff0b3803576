/*
 * Base activity that keeps screen metrics in shared AppConstants flags and runs a two-step timed
 * startup through its Handler. onCreate creates the handler and metrics and computes the
 * orientation and large-screen flags, and configuration changes recompute them. Calling setDelays
 * posts message -100000 after startDelay; handleMessage answers it by calling onStartup and
 * posting -100001 after finishDelay, which in turn calls onReady. The class also builds confirm
 * dialogs from resource ids or strings, with empty listener callbacks.
 */
package com.privilia.mobile.android.util21.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.privilia.mobile.android.util21.AppConstants;
import com.privilia.mobile.android.util21.NumberParser;
import com.privilia.mobile.android.util21.dialog.ConfirmDialog;

public class StartupActivity extends Activity implements DialogInterface.OnCancelListener,
        Handler.Callback, ConfirmDialog.ConfirmListener {

    /**
     * Created in onCreate with this activity as its callback, so messages sent to it reach
     * handleMessage; subclasses can also post to it.
     */
    protected Handler handler;
    private long startDelay = 100;
    private long finishDelay = 100;
    private DisplayMetrics displayMetrics;
    private ConfirmDialog dialog;

    private boolean started = false;
    private boolean finished = false;

    /**
     * Starts the timed sequence; in this class its only caller is setDelays.
     */
    private void onClick() {
        handler.sendEmptyMessageDelayed(
                -100000, startDelay);
    }

    protected void onStartup() {
        // callback to override
    }

    protected void onReady() {
        // callback to override
    }

    /**
     * Sets AppConstants.portrait when height exceeds width; for example, a 600x1024 display sets it
     * true.
     */
    private void updateMetrics() {
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        AppConstants.portrait =
                displayMetrics.heightPixels > displayMetrics.widthPixels;
        // Must come after getMetrics, since setDesignSize reads the freshly filled displayMetrics.
        setDesignSize(1024, 600);
    }

    /**
     * Sets the shared AppConstants.largeScreen flag from NumberParser.fitsDesignSize, using the
     * current pixel width and height against the given design size. It needs displayMetrics, so it
     * only works after onCreate.
     */
    protected void setDesignSize(int width, int height) {
        AppConstants.largeScreen = NumberParser.fitsDesignSize(
                displayMetrics.widthPixels, displayMetrics.heightPixels,
                width, height);
    }

    protected void showResourceDialog(int which, int texId, int labId) {
        showDialogWithResId(which, getResources().getString(texId), labId,
                null);
    }

    protected void showDialogWithResId(int which, String texId, int labId,
            Object tag) {
        showDialogWithLabel(which, texId, labId, null, tag);
    }

    protected void showDialogWithLabel(int which, String texId, int labId,
            String message, Object tag) {
        showDialogFull(which, texId, getResources().getString(labId), message,
                tag);
    }

    protected void showDialogFull(int which, String texId, String labId,
            String message, Object tag) {
        dialog = new ConfirmDialog(this);
        dialog.setListener(this);
        dialog.setCode(which);
        dialog.setTag(tag);
        dialog.setTitle(labId);
        dialog.setMessage(message);
        // Only a null texId skips the positive button; an empty string still adds one.
        if (texId != null)
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, texId);
        dialog.show();
    }

    /**
     * Negative values keep the current delay, and zero is accepted. Example: setDelays(-1, 500)
     * keeps startDelay at 100 and sets finishDelay to 500, so onStartup runs about 100 ms later
     * and onReady about 500 ms after that. Each call posts another start message, so repeated
     * calls repeat the whole sequence.
     */
    protected void setDelays(long start, long finish) {
        if (start >= 0)
            startDelay = start;
        if (finish >= 0)
            finishDelay = finish;
        onClick();
    }

    @Override
    public void onPositive(ConfirmDialog dialog, int which) {
    }

    @Override
    public void onNegative(ConfirmDialog dialog, int which) {
    }

    @Override
    public void onNeutral(ConfirmDialog dialog, int which) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    // -100000 starts up and schedules -100001, which signals ready
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case -100000:
                onStartup();
                handler.sendEmptyMessageDelayed(-100001, finishDelay);
                return true;
            case -100001:
                onReady();
                return true;
        }
        // Returning false for any other code lets the Handler fall back to its own handleMessage.
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Runs only when the activity handles configuration changes itself instead of being
        // recreated, for example on rotation, and it refreshes the shared flags.
        updateMetrics();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler and displayMetrics must exist before updateMetrics or any setDelays call.
        handler = new Handler(this);
        displayMetrics = new DisplayMetrics();
        updateMetrics();
    }

}
