package com.privilia.mobile.android.zerodrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void manifestAndResourcesLoad() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ZeroDriveApplication);
        assertEquals("ZeroDrive", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
