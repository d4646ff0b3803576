/*
 * Dialog-ready base activity that builds confirm dialogs from resource ids or strings. It also
 * answers confirm, choice, input and cancel events, all through empty callbacks for subclasses to
 * override. Each show method passes its arguments down the chain to showDialogFull, which creates
 * a new ConfirmDialog with this activity as its listener.
 */
package com.privilia.mobile.android.util21.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import com.privilia.mobile.android.util21.NumberParser;
import com.privilia.mobile.android.util21.dialog.ChoiceDialog;
import com.privilia.mobile.android.util21.dialog.ConfirmDialog;
import com.privilia.mobile.android.util21.dialog.InputDialog;

import java.util.ArrayList;

public class BaseDialogActivity extends StartupActivity implements
        DialogInterface.OnCancelListener, ChoiceDialog.ChoiceListener,
        ConfirmDialog.ConfirmListener, InputDialog.SubmitListener {

    /**
     * Holds the most recently shown dialog, and each show call replaces it; it is separate from
     * StartupActivity's private field of the same name.
     */
    private ConfirmDialog dialog;

    /**
     * Resolves texId as a string resource for the button text and passes labId on, to become the
     * title; the message stays null.
     */
    @Override
    protected void showResourceDialog(int which, int texId, int labId) {
        showDialogWithResId(which, getResources().getString(texId), labId,
                null);
    }

    @Override
    protected void showDialogWithResId(int which, String texId, int labId,
            Object tag) {
        showDialogWithLabel(which, texId, labId, null, tag);
    }

    @Override
    protected void showDialogWithLabel(int which, String texId, int labId,
            String message, Object tag) {
        showDialogFull(which, texId, getResources().getString(labId), message,
                tag);
    }

    @Override
    protected void showDialogFull(int which, String texId, String labId,
            String message, Object tag) {
        // A new dialog is built on every call. With this activity as listener, responses go to the
        // ConfirmListener callbacks below, and the code and tag stored on the dialog let a
        // subclass match a response to its request.
        dialog = new ConfirmDialog(this);
        dialog.setListener(this);
        dialog.setCode(which);
        dialog.setTag(tag);
        dialog.setTitle(labId);
        // The StartupActivity version skips the button only for a null texId; this one skips it
        // whenever NumberParser.isEmpty reports texId empty, so an empty string also adds no
        // positive button.
        if (!NumberParser.isEmpty(texId))
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, texId);
        dialog.setMessage(message);
        dialog.show();
    }

    /**
     * Empty callbacks, so by default every dialog event is ignored; subclasses override only the
     * ones they need.
     */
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
    public void onChoiceCancelled(ChoiceDialog dialog) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onSubmit(InputDialog dialog, ArrayList<InputDialog.InputResult> inputs) {
    }

    @Override
    public void onChoiceSelected(ChoiceDialog source, int index, String value) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
