/*
 * Fetches cloud data through a native method of the ZeroDrive library, which is loaded when the
 * class initializes, adding the configured app name to each request.
 */
package com.privilia.mobile.android.zerodrive.sync;

import com.privilia.mobile.android.zerodrive.util.AppConfig;

public class CloudUtil {

    public static String fetchCloudData(int dataId, int version) {
        String result = CloudUtil.getCloudData(AppConfig.appName, dataId, version);
        return result;
    }

    private static native String getCloudData(String appName, int dataId, int version);

    static {
        System.loadLibrary("ZeroDrive");
    }

}
