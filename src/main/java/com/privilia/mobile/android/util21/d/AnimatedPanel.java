/*
 * Wraps a view as a panel that can be shown or hidden, either at once or with an animation from
 * AnimationType, and keeps a visible flag that callers read instead of the view's own state. It
 * also opens confirm, alert, choice and progress dialogs and registers itself as their listener,
 * so dialog results arrive in the empty callback methods that subclasses override. The code passed
 * to each dialog is what lets those shared callbacks tell one dialog from another. Subclasses must
 * supply destroy.
 */
package com.privilia.mobile.android.util21.d;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;
import android.view.animation.Animation;

import com.privilia.mobile.android.util21.ResourceIds.StringIds;
import com.privilia.mobile.android.util21.dialog.ChoiceDialog;
import com.privilia.mobile.android.util21.dialog.ConfirmDialog;

import java.util.ArrayList;

public abstract class AnimatedPanel implements DialogInterface.OnCancelListener,
        Animation.AnimationListener, ChoiceDialog.ChoiceListener, ConfirmDialog.ConfirmListener
{
    /**
     * Animation started by the latest animated show(); onAnimationEnd compares against it to tell
     * the show animation apart from a hide animation.
     */
    private Animation showAnimation;
    private Animation hideAnimation;
    private ConfirmDialog dialog;
    private ProgressDialog progressDialog;
    /**
     * Holds whichever of showAlertDialog or configureDialog ran last; each call replaces the
     * reference.
     */
    private ConfirmDialog alertDialog;
    private ChoiceDialog actionSheet;
    private ArrayList<Listener> listeners = new ArrayList<Listener>();
    /**
     * Flips at the start of show() and hide(), before any animation ends, so during a show
     * animation it can already be true while the view is not yet VISIBLE.
     */
    protected boolean visible = false;
    protected Context context;
    protected View view;

    public AnimatedPanel(Context context, View view)
    {
        this.context = context;
        this.view = view;
        // Seeds the flag from the view's current state, so the view passed in must not be null
        // here even though show() and hide() tolerate a null view.
        this.visible = (this.view.getVisibility() == View.VISIBLE);
    }

    public interface Listener
    {
    }

    public View getView()
    {
        return this.view;
    }

    public boolean isVisible()
    {
        return this.visible;
    }

    protected void dismissProgress()
    {
        // Clearing the reference makes the next showProgress or showWaiting build a fresh dialog
        // instead of reusing this one.
        if (this.progressDialog != null)
            this.progressDialog.dismiss();
        this.progressDialog = null;
    }

    protected ChoiceDialog createActionSheet(Context context)
    {
        // The panel receives the sheet's choice and cancel callbacks; the caller fills and shows
        // the returned sheet.
        this.actionSheet = new ChoiceDialog(context);
        this.actionSheet.setListener(this);
        return actionSheet;
    }

    protected void showProgress(String message)
    {
        // An open progress dialog is reused and only its text changes.
        if (this.progressDialog != null)
        {
            this.progressDialog.setMessage(message);
        }
        else
        {
            // Indeterminate and cancelable, with the panel as cancel listener so a user cancel
            // reaches onCancel; only dismissProgress clears the reference.
            this.progressDialog = ProgressDialog.show(this.context, null, message, true, true, this);
        }
    }

    protected void showDialogById(int code, int positiveRes, int titleRes, int messageRes)
    {
        // Same as showDialog with a null tag.
        showDialog(code, positiveRes, titleRes, messageRes, null);
    }

    /**
     * Only the most recent dialog stays referenced in dialog.
     */
    protected void showDialog(int code, int positiveRes, int titleRes, int messageRes, Object tag)
    {
        this.dialog = createDialog(code, positiveRes, titleRes, messageRes, tag);
        this.dialog.show();
    }

    /**
     * Chain: positive text resolved here, title resolved in showDialogWithTitleRes, then
     * showConfirmDialog builds and shows the dialog without keeping a reference.
     */
    protected void showDialogWithResId(int code, int positiveRes, int titleRes, String message, Object tag)
    {
        // positiveRes is resolved to text here. titleRes is later resolved with getString, so it must be
        // a valid string resource id.
        showDialogWithTitleRes(code, this.context.getResources().getString(positiveRes), titleRes, message, tag);
    }

    public void onConfigurationChanged(Configuration configuration)
    {
    }

    protected void showWaiting(boolean cancelable)
    {
        if (this.progressDialog != null)
        {
            // An open dialog keeps its current message; only its cancelable flag is updated.
            this.progressDialog.setCancelable(cancelable);
        }
        else
        {
            // A new dialog shows the shared waiting text.
            String waitMessage = this.context.getResources().getString(StringIds.Waiting);
            this.progressDialog = ProgressDialog.show(this.context, null, waitMessage, true, cancelable, this);
        }
    }

    protected void showDialogWithTitleRes(int code, String positiveText, int titleRes, String message, Object tag)
    {
        // Resolves the title, then delegates; a null positiveText gives no positive button.
        showConfirmDialog(code, positiveText, this.context.getResources().getString(titleRes), message, tag);
    }

    protected void showAlertDialog(int code, String title, String message, Object tag)
    {
        // Replaces any earlier alertDialog reference; no positive button is added on this path.
        this.alertDialog = new ConfirmDialog(this.context);
        this.alertDialog.setListener(this);
        this.alertDialog.setCode(code);
        this.alertDialog.setTitle(title);
        this.alertDialog.setMessage(message);
        this.alertDialog.setTag(tag);
        this.alertDialog.showDialog(true);
    }

    protected void showConfirmDialog(int code, String positiveText, String title, String message, Object tag)
    {
        // Unlike showDialog, the dialog built here is not kept in a field.
        createDialogWithText(code, positiveText, title, message, tag).show();
    }

    @Override
    public void onChoiceCancelled(ChoiceDialog actionSheet)
    {
    }

    @Override
    public void onChoiceSelected(ChoiceDialog dialog, int code, String value)
    {
    }

    @Override
    public void onPositive(ConfirmDialog confirmDialog, int code)
    {
    }

    public void addListener(Listener listener)
    {
        // Duplicates, compared with equals, are ignored.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public abstract void destroy();

    public void show(AnimationType animationType)
    {
        // No-op when the view is missing or already marked visible, so repeated calls don't
        // restart the animation.
        if ((view != null) && (!this.visible))
        {
            this.visible = true;
            if (animationType == AnimationType.No)
            {
                // Without an animation the view appears at once.
                view.setVisibility(View.VISIBLE);
            }
            else
            {
                // Here the view's visibility is set only in onAnimationEnd. createAnimation
                // returns null for No, which is why No is handled in the branch above.
                this.showAnimation = animationType.createAnimation(context);
                this.showAnimation.setAnimationListener(this);
                view.setAnimation(showAnimation);
                showAnimation.startNow();
            }

        }
    }

    public void showPanel()
    {
        show(AnimationType.No);
    }

    protected void showMessage(String title, String message)
    {
        // Code 0 and no tag, so the dialog's callbacks cannot tell it apart from other code-0
        // dialogs.
        showAlertDialog(0, title, message, null);
    }

    /**
     * The strings are used as given. A null positiveText adds no positive button.
     */
    protected ConfirmDialog createDialogWithText(int code, String positiveText, String title, String message, Object tag)
    {
        ConfirmDialog dialog = new ConfirmDialog(this.context);
        dialog.setListener(this);
        dialog.setCode(code);
        dialog.setTag(tag);
        dialog.setTitle(title);
        dialog.setMessage(message);
        if (positiveText != null)
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText);
        return dialog;
    }

    protected void showCodeDialog(int titleId, int messageId)
    {
        // Code 0, so callbacks from this dialog arrive with code 0.
        configureDialog(0, titleId, messageId);
    }

    protected void showTitledDialog(int code, int positiveRes, int titleRes)
    {
        // messageRes 0 leaves the dialog without a message.
        showDialog(code, positiveRes, titleRes, 0, null);
    }

    @Override
    public void onNeutral(ConfirmDialog confirmDialog, int code)
    {
    }

    public void hidePanel()
    {
        hide(AnimationType.No);
    }

    /**
     * Zero means absent: titleRes 0 gives no title, messageRes 0 no message, and positiveRes 0 no
     * positive button.
     */
    protected ConfirmDialog createDialog(int code, int positiveRes, int titleRes, int messageRes, Object tag)
    {
        ConfirmDialog dialog = new ConfirmDialog(this.context);
        dialog.setListener(this);
        dialog.setCode(code);
        dialog.setTag(tag);
        if (titleRes == 0)
            dialog.setTitle(null);
        else
            dialog.setTitleRes(titleRes);
        if (messageRes == 0)
            dialog.setMessage(null);
        else
            dialog.setMessage(this.context.getResources().getString(messageRes));
        if (positiveRes != 0)
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.context.getResources().getString(positiveRes));
        return dialog;
    }

    public void hide(AnimationType position)
    {
        if ((this.view != null) && (this.visible))
        {
            this.visible = false;
            // The view is hidden at once in both branches; the hide animation is only attached
            // afterward.
            this.view.setVisibility(View.GONE);
            if (position == AnimationType.No)
            {
                // Removes any animation still attached to the view.
                this.view.clearAnimation();
            }
            else
            {
                this.hideAnimation = position.createAnimation(context);
                this.hideAnimation.setAnimationListener(this);
                this.view.setAnimation(hideAnimation);
                this.hideAnimation.startNow();
            }
        }
    }

    public boolean isClosable()
    {
        // Default answer; subclasses can override it.
        return false;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    protected void configureDialog(int code, int titleRes, int messageRes)
    {
        // Built like createDialog but with no positive button, kept in alertDialog and shown right
        // away.
        this.alertDialog = new ConfirmDialog(this.context);
        this.alertDialog.setListener(this);
        this.alertDialog.setCode(code);
        if (titleRes == 0)
            this.alertDialog.setTitle((String) null);
        else
            this.alertDialog.setTitleRes(titleRes);
        if (messageRes == 0)
            this.alertDialog.setMessage(null);
        else
            this.alertDialog.setMessage(this.context.getResources().getString(messageRes));
        this.alertDialog.showDialog(true);
    }

    @Override
    public void onNegative(ConfirmDialog confirmDialog, int code)
    {
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // Checking visible keeps a hide() that ran during the show animation from being undone
        // when that animation ends; the end of a hide animation triggers nothing.
        if ((animation == showAnimation) && (visible))
            view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface)
    {
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
}
