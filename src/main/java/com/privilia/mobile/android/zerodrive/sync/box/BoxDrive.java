/*
 * Describes a Box account to the rest of the app. It is remote, hands out a fresh BoxApi for every
 * sync call, creates its root folder lazily, and keeps the access token in hashValue, which BoxApi
 * reads for its auth headers.
 */
package com.privilia.mobile.android.zerodrive.sync.box;

import android.content.Context;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;

public class BoxDrive extends Drive
{

    @Override
    public String getDefaultName(Context context)
    {
        return context.getResources().getString(R.string.CloudBox);
    }

    @Override
    public boolean isTypeSupported(int type)
    {
        return true;
    }

    @Override
    public DriveFile loadFile(boolean cached)
    {
        // The root DriveFile is created once and then reused. Its id "0" is what BoxApi puts into
        // folder URLs and parent ids through getName.
        if (parent != null)
        {
            return parent;
        }

        parent = new DriveFile(this, "0", true, cached);
        return parent;
    }

    @Override
    public boolean isLocal()
    {
        return false;
    }

    @Override
    public boolean isRemote()
    {
        return true;
    }

    @Override
    public AbstractDriveSync getSyncState()
    {
        // Each call returns a new BoxApi, so a BoxApi's per-request state, such as the upload held
        // for cancel, belongs only to the instance that made the request.
        return new BoxApi();
    }

    @Override
    public boolean canOpen()
    {
        return true;
    }

    @Override
    public boolean isDeleted()
    {
        // Reports true whenever an access token is stored, and false after refresh clears it.
        return !StorageUtils.isEmpty(hashValue);
    }

    @Override
    public void refresh()
    {
        // hashValue holds the access token that BoxApi sends in its auth headers, so clearing it
        // drops that token until BoxApi.fetchAccessToken stores a new one.
        hashValue = null;
    }

    @Override
    public boolean isBusy()
    {
        return false;
    }

    @Override
    public String getIconUrl()
    {
        return "Box";
    }

    @Override
    public int getIconResId()
    {
        return R.drawable.cloud_box_72;
    }

    @Override
    public int getTitleResId()
    {
        return R.drawable.cloud_box_256;
    }

    @Override
    public int getSummaryResId()
    {
        return R.string.CloudBox;
    }

    @Override
    public int getActionResId()
    {
        return R.string.AboutBox;
    }

    @Override
    public String getSubtitle()
    {
        return "https://www.box.com/";
    }

    @Override
    protected int[] getPrimaryIds()
    {
        return new int[]{3, 1, 7};
    }

    @Override
    protected int[] getSecondaryIds()
    {
        return new int[]{1, 7};
    }

    @Override
    public boolean matchesFile(DriveFile file)
    {
        return true;
    }

    @Override
    public String getTypeLabel(Context context)
    {
        return null;
    }

    @Override
    public void loadThumbnail(Context context, String tag)
    {
    }

    @Override
    public boolean canShare()
    {
        return true;
    }
}
