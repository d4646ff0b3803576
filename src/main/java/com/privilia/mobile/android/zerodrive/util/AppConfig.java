package com.privilia.mobile.android.zerodrive.util;

import android.content.Context;
import android.util.DisplayMetrics;

import com.privilia.mobile.android.util21.AppConstants;
import com.privilia.mobile.android.util21.PathFile;
import com.privilia.mobile.android.zerodrive.data.database.Settings;

/**
 * Process-wide mutable static state. appContext, the name fields, the directories, displayMetrics
 * and driveCountLimits start out null and must be assigned before use.
 */
public class AppConfig extends AppConstants
{
    /**
     * Types 16, 18 and 99 appear in driveTypeCounts but not in this list.
     */
    public static final int[] driveTypesWithAuth = new int[]
    {
        101,
        14,
        15,
        11,
        13,
        20,
        21,
        17,
        12,
        19,
        22
    };
    
    // pairs of drive type and count
    public static final int[] driveTypeCounts = new int[]
    {
        101, 5,
        14, 2,
        15, 2,
        16, 2,
        11, 2,
        18, 2,
        13, 2,
        20, 2,
        99, 2,
        21, 2,
        17, 2,
        19, 2,
        12, 2,
        22, 2
    };
    
    public static Context appContext;
    public static String appName;
    public static String appVersion;
    
    public static final String[] subtitleExtensions = new String[] { "srt", "zip" };

    public static PathFile dataRoot;

    public static PathFile cacheRoot;

    public static PathFile audioDir;

    public static PathFile videoDir;

    public static PathFile fileDir;

    public static PathFile downloadDir;

    public static PathFile thumbnailDir;

    public static PathFile photoDir;

    public static PathFile mediaPhotoDir;

    public static Settings settings = new Settings();

    /**
     * Timeout in seconds, 60 unless changed at runtime.
     */
    public static int timeoutSeconds = 60;

    public static DisplayMetrics displayMetrics;

    public static int[] driveCountLimits;

    /**
     * Ports of the local HTTP servers (artwork, thumbnails, media), each replaced by the bound port.
     */
    public static int artworkServerPort = 998;
    public static int thumbnailServerPort = 997;
    public static int mediaServerPort = 999;
    
    public static final String[] hashes = new String[] 
    {
        "F10204403836579D8C4F5503FA9471DC",
        
        "7D6E638E9A53A4D5F28419BAE06C321B",
        
        "758D6FDEFE54E4AFB5EC155E74CCE9BD"
    };
    
    public static boolean hasFullAccess = false;
    public static boolean networkConnected = false;
    public static boolean isTablet = false;
    
    /**
     * -1 means there is no active network.
     */
    public static int networkType = -1;
    public static int networkSubtype = -1;
}
