/*
 * Maps a Drive's numeric type to its authentication data. initAuthData attaches a fresh auth
 * object as the drive's tag, and getAuthScheme reads that tag back to pick a scheme string. For
 * types 11, 20, 21, 19 and 12, getAuthScheme casts the tag to the class that initAuthData stores
 * for that type, so the two switches have to stay paired. The new...Auth factories only construct
 * empty auth objects.
 */
package com.privilia.mobile.android.zerodrive.util;

import android.text.TextUtils;

import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.sync.asuswebstorage.AsusSession;
import com.privilia.mobile.android.zerodrive.sync.box.BoxAuthData;
import com.privilia.mobile.android.zerodrive.sync.copy.CopyAuthData;
import com.privilia.mobile.android.zerodrive.sync.dropbox.DropboxAuthData;
import com.privilia.mobile.android.zerodrive.sync.forshared.ForSharedAuthData;
import com.privilia.mobile.android.zerodrive.sync.googledrive.GoogleDriveAuthData;
import com.privilia.mobile.android.zerodrive.sync.hamicloud.HamiAuthData;
import com.privilia.mobile.android.zerodrive.sync.instagram.InstagramAuthData;
import com.privilia.mobile.android.zerodrive.sync.mediafire.MediaFireAuthData;
import com.privilia.mobile.android.zerodrive.sync.mega.MegaAuthData;
import com.privilia.mobile.android.zerodrive.sync.onedrive.OneDriveAuthData;
import com.privilia.mobile.android.zerodrive.sync.pcloud.PcloudAuthData;
import com.privilia.mobile.android.zerodrive.sync.yandex.YandexDiskAuthData;

import java.util.Locale;

public class DriveAuthHelper
{
    
    /**
     * Returns an empty OneDrive auth object; initAuthData uses the same constructor for type 12.
     */
    public static OneDriveAuthData newOneDriveAuth()
    {
        return new OneDriveAuthData();
    }

    /**
     * Returns "Bearer" for a null drive, an unlisted type, a missing tag or an empty token type.
     * Types 13 and 15 are fixed to "Bearer" and type 22 to "OAuth", even though 22's tag is a
     * YandexDiskAuthData. Types 11, 20, 21, 19 and 12 use the tag's own token type unchanged: a
     * Dropbox tag reporting "bearer" yields "bearer", and one reporting "" yields "Bearer". Types
     * 14, 16, 17, 18 and 99 get tags from initAuthData but fall through to "Bearer" here.
     */
    public static String getAuthScheme(Drive drive)
    {
        String value = null;

        if(drive == null) return "Bearer";

        switch(drive.getType())
        {
            case 11:
                DropboxAuthData d2 = (DropboxAuthData)drive.getTag();
                value = d2 != null ? d2.getTokenType() : null;
                break;

            case 13:
                value = "Bearer";
                break;    

            case 20:
                HamiAuthData d3 = (HamiAuthData)drive.getTag();
                value = d3 != null ? d3.getTokenType() : null;
                break;

            case 21:
                MediaFireAuthData d4 = (MediaFireAuthData)drive.getTag();
                value = d4 != null ? d4.getTokenType() : null;
                break;

            case 19:
                PcloudAuthData d5 = (PcloudAuthData)drive.getTag();
                value = d5 != null ? d5.getTokenType() : null;
                break;

            case 12:
                OneDriveAuthData d6 = (OneDriveAuthData)drive.getTag();
                value = d6 != null ? d6.getTokenType() : null;
                break;                               
                
            case 15:
                value = "Bearer";
                break;
                
            case 22:
                value = "OAuth";
                break;                                
        }

        // TextUtils.isEmpty covers both null and "", so every path returns a non-empty string.
        if(TextUtils.isEmpty(value))
            value = "Bearer";

        return value;
    }

    /**
     * Returns an empty Google Drive auth object, the same class initAuthData stores for type 13.
     */
    public static GoogleDriveAuthData newGoogleDriveAuth()
    {
        return new GoogleDriveAuthData();
    }

    /**
     * Replaces the tag with a new auth object for the drive's type, discarding any existing tag. A
     * null drive or an unlisted type, such as 101, leaves the tag unchanged. Types 14 and 17
     * are filled from values stored on the Drive, and the rest start empty.
     */
    public static void initAuthData(Drive drive)
    {
        if(drive != null)
        {
            switch(drive.getType())
            {
                case 15:
                    drive.setTag(new BoxAuthData());
                    break;

                case 11:
                    drive.setTag(new DropboxAuthData());
                    break;    

                case 16:
                    drive.setTag(new CopyAuthData());
                    break;
                    
                case 99:
                    drive.setTag(new InstagramAuthData());
                    break;    
                    
                case 20:
                    drive.setTag(new HamiAuthData());
                    break;     
                    
                case 13:
                    drive.setTag(new GoogleDriveAuthData());
                    break;                        
                    
                case 12:
                    drive.setTag(new OneDriveAuthData());
                    break; 
                    
                case 18:
                    drive.setTag(new ForSharedAuthData());
                    break;  
                    
                case 19:
                    drive.setTag(new PcloudAuthData());
                    break;    
                    
                // Type 14 rebuilds its session from Drive fields used as storage: remote id as
                // user id, parent id as token, hash value as name, album and artist ids and names,
                // and genre as language. The variant comes from the device's current default
                // locale, for example "en_US".
                case 14:
                {
                    AsusSession session = new AsusSession();
                    
                    session.setVariant(Locale.getDefault().toString());
                    session.setUserId(drive.getRemoteId());
                    session.setToken(drive.getParentId());
                    session.setName(drive.getHashValue());
                    session.setParentId(drive.getAlbumId());
                    session.setFileId(drive.getArtistId());
                    session.setKeyword(drive.getAlbumName());
                    session.setPassword(drive.getArtistName());
                    session.setLanguage(drive.getGenre());
                    
                    drive.setTag(session);
                }
                break;   
                
                case 21:
                    drive.setTag(new MediaFireAuthData());
                    break;    
                    
                // Type 17 restores the encrypted text, password and session id from the remote id,
                // parent id and hash value fields, the same fields type 14 reads first.
                case 17:
                {
                    MegaAuthData auth = new MegaAuthData();
                    auth.setEncryptedText(drive.getRemoteId());
                    auth.setPassword(drive.getParentId());
                    auth.setSessionId(drive.getHashValue());
                    drive.setTag(auth);
                }
                    break; 
                    
                case 22:
                    drive.setTag(new YandexDiskAuthData());
                    break;                                 
            }
        }
    }
    
    /**
     * Returns an empty Mega auth object, unlike initAuthData, which fills one from the drive's
     * stored fields.
     */
    public static MegaAuthData newMegaAuth()
    {
        return new MegaAuthData();
    }

    /**
     * Returns an empty pCloud auth object; for type 19, getAuthScheme reads its token type.
     */
    public static PcloudAuthData newPcloudAuth()
    {
        return new PcloudAuthData();
    }

    /**
     * Returns an empty MediaFire auth object, the class paired with type 21 in both switches.
     */
    public static MediaFireAuthData newMediaFireAuth()
    {
        return new MediaFireAuthData();
    }
    
    /**
     * Returns an empty Yandex Disk auth object; getAuthScheme still returns "OAuth" for type 22
     * whatever it holds.
     */
    public static YandexDiskAuthData newYandexDiskAuth()
    {
        return new YandexDiskAuthData();
    }

}
