/*
 * Describes a pCloud account as a remote drive, with fixed capability flags, resource ids and a
 * cached root entry. The drive's hashValue holds the access token written by
 * PcloudAuthData.handleCallback; refresh clears it, and isDeleted reports whether it is set. Each
 * getSyncState call returns a new PcloudApi, so every caller gets its own queue of pending request
 * fields.
 */
package com.privilia.mobile.android.zerodrive.sync.pcloud;

import android.content.Context;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;
import com.privilia.mobile.android.zerodrive.sync.AbstractDriveSync;

public class PcloudDrive extends Drive
{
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
    public boolean isDeleted()
    {
        return !StorageUtils.isEmpty(hashValue);
    }
    
    @Override
    public boolean canOpen()
    {
        return true;
    }
    
    @Override
    public boolean canMove()
    {
        return true;
    }
    
    @Override
    public String getDefaultName(Context context)
    {
        return context.getResources().getString(R.string.CloudPcloud);
    }
    
    /**
     * An account name like user@host is shown as user. A name with no @, or one that starts with
     * @, is shown whole, and an empty name falls back to the default display name.
     */
    @Override
    public String getDisplayName(Context context)
    {
        String name;
        
        if (StorageUtils.isEmpty(this.name))
            name = super.getDisplayName(context);
        else {
            int index = this.name.indexOf("@");
            
            if (index > 0)
                name = this.name.substring(0, index);
            else
                name = this.name;
        }
        
        return name;
    }
    
    @Override
    public boolean matchesFile(DriveFile file)
    {
        return true;
    }
    
    /**
     * The root entry is created once and reused, so allowNetwork only affects the first call. Its
     * kind of 0 is the folder id that PcloudApi sends for the root listing.
     */
    @Override
    public DriveFile loadFile(boolean allowNetwork)
    {
        DriveFile result;
        
        if (parent != null)
            result = parent;
        else {
            parent = new DriveFile(this, "/", true, allowNetwork);
            parent.setKind(0);
            result = parent;
        }
        
        return result;
    }
    
    @Override
    public void loadThumbnail(Context context, String localPath)
    {
        
    }
    
    @Override
    public AbstractDriveSync getSyncState()
    {
        // Each call creates a separate client instance with its own params state.
        return new PcloudApi();
    }
    
    @Override
    public boolean isTypeSupported(int type)
    {
        return true;
    }
    
    @Override
    public void refresh()
    {
        hashValue = null;
    }

    @Override
    public int getIconResId()
    {
        return R.drawable.cloud_pcloud_72;
    }
    
    @Override
    public int getTitleResId()
    {
        return R.drawable.cloud_pcloud_256;
    }

    @Override
    public int getSummaryResId()
    {
        return R.string.CloudPcloud;
    }

    @Override
    public int getActionResId()
    {
        return R.string.AboutPcloud;
    }

    @Override
    public boolean isBusy()
    {
        return false;
    }

    @Override
    public String getTypeLabel(Context context)
    {
        return null;
    }

    @Override
    protected int[] getPrimaryIds()
    {
        return new int[] {
            3,
            7,
        };
    }
    
    @Override
    protected int[] getSecondaryIds()
    {
        return new int[] {
            7,
        };
    }
    
    @Override
    public String getIconUrl()
    {
        return "pCloud";
    }

    @Override
    public String getSubtitle()
    {
        return "https://www.pcloud.com/";
    }

    @Override
    public boolean canShare()
    {
        return true;
    }
}
