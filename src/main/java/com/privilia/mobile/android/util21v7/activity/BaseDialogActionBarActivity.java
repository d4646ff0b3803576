/*
 * Shows confirm dialogs through the inherited showDialog overloads and provides empty dialog
 * callbacks for subclasses to override. Each overload resolves string resources and passes its
 * values on to showDialogInternal. That method builds a ConfirmDialog with this activity as its
 * listener. It differs from the parent in one way: the positive button is added only when
 * NumberParser.isEmpty reports the text as non-empty. The confirm, choice, input-submit and cancel
 * callbacks all do nothing here.
 */
package com.privilia.mobile.android.util21v7.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import com.privilia.mobile.android.util21.NumberParser;
import com.privilia.mobile.android.util21.dialog.ChoiceDialog;
import com.privilia.mobile.android.util21.dialog.ConfirmDialog;
import com.privilia.mobile.android.util21.dialog.InputDialog;

import java.util.ArrayList;

public abstract class BaseDialogActionBarActivity extends StartupActionBarActivity
        implements DialogInterface.OnCancelListener, ChoiceDialog.ChoiceListener,
        ConfirmDialog.ConfirmListener, InputDialog.SubmitListener {
    @Override
    protected void showDialog(int code, int positiveTextRes, int titleRes) {
        // Resolves the button text from its resource and passes a null tag, so the dialog has no
        // title-independent payload.
        showDialog(code, getResources().getString(positiveTextRes), titleRes, null);
    }

    @Override
    protected void showDialog(int code, String positiveText, int titleRes, Object tag) {
        showDialog(code, positiveText, titleRes, null, tag);
    }

    @Override
    protected void showDialog(int code, String positiveText, int titleRes, String message, Object tag) {
        showDialogInternal(code, positiveText, getResources().getString(titleRes), message, tag);
    }

    /**
     * Replaced on every showDialogInternal call, so it always refers to the most recently shown
     * dialog.
     */
    private ConfirmDialog confirmDialog;

    @Override
    protected void showDialogInternal(int code, String positiveText, String title, String message, Object tag) {
        confirmDialog = new ConfirmDialog(this);
        confirmDialog.setListener(this);
        confirmDialog.setCode(code);
        confirmDialog.setTag(tag);
        confirmDialog.setTitle(title);
        // The parent adds a button for any non-null text. Here an empty string also leaves the
        // dialog without a positive button.
        if (!NumberParser.isEmpty(positiveText)) {
            confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText);
        }
        confirmDialog.setMessage(message);
        confirmDialog.show();
    }

    @Override
    public void onPositive(ConfirmDialog dialog, int code) {
    }

    @Override
    public void onNegative(ConfirmDialog dialog, int code) {
    }

    @Override
    public void onNeutral(ConfirmDialog dialog, int code) {
    }

    @Override
    public void onChoiceCancelled(ChoiceDialog dialog) {
    }

    @Override
    public void onChoiceSelected(ChoiceDialog dialog, int code, String value) {
    }

    @Override
    public void onSubmit(InputDialog dialog, ArrayList<InputDialog.InputResult> result) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
