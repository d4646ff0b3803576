/*
 * Reports whether a service class is currently running by comparing its fully qualified name with
 * each service that the ActivityManager lists.
 */
package com.privilia.mobile.android.zerodrive.util;

import android.app.ActivityManager;
import android.content.Context;

import com.privilia.mobile.android.util21.NumberParser;

public class RunningServices extends NumberParser
{
    public static boolean isServiceRunning( Context context, Class<?> serviceClass )
    {
        String className = serviceClass.getName();
        ActivityManager manager = (ActivityManager)context.getSystemService( Context.ACTIVITY_SERVICE );
        
        // Integer.MAX_VALUE asks for the whole list; the loop returns at the first match, and
        // false when none matches.
        for ( ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices( Integer.MAX_VALUE ) )
        {
            if ( className.equals( runningServiceInfo.service.getClassName() ) )
            {
                return true;
            }
        }
        return false;
    }
}
