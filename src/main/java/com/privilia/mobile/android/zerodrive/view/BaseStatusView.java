/*
 * Abstract base for status panels built on AnimatedPanel, adding message display and a network
 * check. Both message helpers read a title and a body from ErrorMessages. When both are empty,
 * they fall back to message 1. checkConnection reads AppConfig.networkConnected. When that is
 * false, it shows a dialog under DIALOG_CONNECTION_ISSUE, and a positive answer there finishes the
 * hosting activity through onPositive.
 */
package com.privilia.mobile.android.zerodrive.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.privilia.mobile.android.util21.AndroidUtils;
import com.privilia.mobile.android.util21.dialog.ConfirmDialog;
import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.util.AppConfig;
import com.privilia.mobile.android.zerodrive.util.ErrorMessages;

/*
 * Base class of status views
 */
public abstract class BaseStatusView extends AnimatedPanel
{   
    /**
     * Dialog id shared by checkConnection and onPositive. onPositive ignores dialogs with any
     * other id.
     */
    private static final int DIALOG_CONNECTION_ISSUE = 9998;

    public BaseStatusView(Context context, View view)
    {
        super(context, view);
    }
    
    /**
     * Works like showStatusMessage, except that the body is formatted from messageId with msg
     * inserted as its detail.
     */
    protected void showMessageWithDetail(int messageId, String msg)
    {
        String message = ErrorMessages.getTitle(context, messageId);
        String confirm = ErrorMessages.formatMessage(context, messageId, msg);
        
        // if both are empty, take the default one
        if (TextUtils.isEmpty(message) && TextUtils.isEmpty(confirm))
        {
            confirm = ErrorMessages.getMessage(context, 1);
        }

        super.showMessage(message, confirm);
    }

    @Override
    public void onPositive(ConfirmDialog target, int id)
    {
        // Only the connection dialog has a positive action here. A subclass override that skips
        // super loses this case.
        switch (id)
        {
        case DIALOG_CONNECTION_ISSUE:
            finish(); 
            break;
        }
    }
    
    protected void showStatusMessage(int id)
    {
        // get messages if any
        String message = ErrorMessages.getTitle(context, id);
        String confirm = ErrorMessages.getMessage(context, id);
        
        // if both are empty, take the default one
        if (TextUtils.isEmpty(message) && TextUtils.isEmpty(confirm))
        {
            confirm = ErrorMessages.getMessage(context, 1);
        }
        
        super.showMessage(message, confirm);
    }

	protected boolean checkConnection()
	{
		if (AppConfig.networkConnected)
		{
			return true;
		}
		else
		{
			// The dialog is shown and false is returned at once. The caller decides whether to
			// stop, and finishing happens later, only if the user confirms.
			super.showDialogById(DIALOG_CONNECTION_ISSUE, R.string.Setting, R.string.ConnectionIssue, R.string.SettingNetworkQuestion);
			
			return false;
		}
	}

	/**
	 * Finishes the activity that owns context, ending every panel shown in it.
	 */
	protected void finish()
	{
		AndroidUtils.finishActivity(context);
	}
}
