/*
 * Tab activity with a Handler-driven two-step startup. When message -100000 reaches handler, it
 * posts -100001 for 2000 ms later and then calls onStartup; -100001 calls onReady.
 */
package com.privilia.mobile.android.util21.activity;

import android.app.TabActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class StartupTabActivity extends TabActivity implements Handler.Callback {

    protected Handler handler;
    private long delay = 2000;

    protected void onStartup() {
        // callback to override
    }

    protected void onReady() {
        // callback to override
    }

    // -100000 schedules -100001 and starts up; -100001 signals ready
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case -100000:
                // Scheduling before onStartup makes the 2000 ms count from the start message, so a
                // slow onStartup shortens the gap before onReady.
                handler.sendEmptyMessageDelayed(-100001, delay);
                onStartup();
                return true;
            case -100001:
                onReady();
                return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(this);
    }

}
