/*
 * Network-flag startup activity that also declares the GPS status and location listener interfaces
 * for subclasses.
 */
package com.privilia.mobile.android.util21.activity;

import android.location.GpsStatus;
import android.location.LocationListener;

public abstract class NetworkGpsDetectActivity extends NetworkDetectActivity
        implements GpsStatus.Listener, LocationListener {

}
