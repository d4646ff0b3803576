/*
 * Builds and starts intents for the app's own screens (settings, web sign-in, drive editing,
 * about, main), the camera and the system content picker. Each launcher that expects a result uses
 * a fixed request code: 12 for settings, 1004 for web auth, 11 for drive edit, 22 for capture, 21
 * for the picker and 13 for about. startMain is the only one that starts without asking for a
 * result.
 */
package com.privilia.mobile.android.zerodrive.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.privilia.mobile.android.zerodrive.activity.ActivityAbout;
import com.privilia.mobile.android.zerodrive.activity.ActivityDriveEdit;
import com.privilia.mobile.android.zerodrive.activity.ActivityMain;
import com.privilia.mobile.android.zerodrive.activity.ActivitySetting;
import com.privilia.mobile.android.zerodrive.activity.ActivityWebAuth;
import com.privilia.mobile.android.zerodrive.auth.OAuthData;
import com.privilia.mobile.android.zerodrive.data.Drive;

import java.io.File;
import java.util.List;

public class IntentLauncher
{

    public static final void startSettings(Activity host)
    {
        Intent intent = new Intent(host, ActivitySetting.class);
        host.startActivityForResult(intent, 12);
    }

    /**
     * The source id and auth data travel as extras under the exact keys "AuthSource" and
     * "OAuthData".
     */
    public static final void startWebAuth(Activity host, int source, OAuthData auth)
    {
        Intent intent = new Intent(host, ActivityWebAuth.class);

        Bundle args = new Bundle();
        args.putInt("AuthSource", source);
        args.putParcelable("OAuthData", auth);

        intent.putExtras(args);

        host.startActivityForResult(intent, 1004);
    }

    public static final void startDriveEdit(Activity host, Drive drive)
    {
        Intent intent = new Intent(host, ActivityDriveEdit.class);

        Bundle args = new Bundle();
        args.putParcelable("Drive", drive);

        intent.putExtras(args);

        host.startActivityForResult(intent, 11);
    }

    public static final void startImageCapture(Activity host, File file)
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        host.startActivityForResult(intent, 22);
    }

    public static final void startFilePicker(Activity host, String action)
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(action);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        PackageManager manager = host.getPackageManager();
        List<ResolveInfo> info = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // When at least one activity matches, a chooser with an empty title wraps the request.
        // Otherwise the plain intent is still tried, and a missing handler is caught below.
        if(info.size() > 0)
        {
            String title = "";
            Intent sel = Intent.createChooser(intent, title);
            host.startActivityForResult(sel, 21);
        }
        else
        {
            try
            {
                host.startActivityForResult(intent, 21);
            }
            catch(ActivityNotFoundException e)
            {
                // No activity can handle the request; nothing is opened.
            }
        }
    }

    /**
     * A null URI starts nothing. host can be any Context, not only an Activity, since no result is
     * requested.
     */
    public static final void startMain(Context host, Uri data)
    {
        if(data != null)
        {
            Intent intent = new Intent(host, ActivityMain.class);
            intent.setData(data);

            host.startActivity(intent);
        }
    }

    public static final void startAbout(Activity host)
    {
        Intent intent = new Intent(host, ActivityAbout.class);
        host.startActivityForResult(intent, 13);
    }

}
