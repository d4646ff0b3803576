/*
 * Adds the GPS-status and location listener interfaces to the network-detecting dialog activity
 * and leaves their callbacks to subclasses.
 */
package com.privilia.mobile.android.util21v7.activity;

import android.location.GpsStatus;
import android.location.LocationListener;

public abstract class BaseDialogNetworkGpsDetectActionBarActivity extends BaseDialogNetworkDetectActionBarActivity
        implements GpsStatus.Listener, LocationListener {

}
