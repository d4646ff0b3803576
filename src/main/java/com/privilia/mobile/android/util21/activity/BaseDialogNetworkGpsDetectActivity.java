/*
 * Abstract dialog base with the networkReady flag that also declares the GPS status and location
 * listener interfaces, leaving their callbacks to subclasses.
 */
package com.privilia.mobile.android.util21.activity;

import android.location.GpsStatus;
import android.location.LocationListener;

public abstract class BaseDialogNetworkGpsDetectActivity extends
        BaseDialogNetworkDetectActivity implements GpsStatus.Listener, LocationListener {

}
