/*
 * Abstract startup activity that declares the GPS status and location listener interfaces, leaving
 * their callbacks to subclasses.
 */
package com.privilia.mobile.android.util21.activity;

import android.location.GpsStatus;
import android.location.LocationListener;

public abstract class GpsDetectActivity extends StartupActivity implements
        GpsStatus.Listener, LocationListener {

}
