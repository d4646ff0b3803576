/*
 * Gives one short haptic pulse: the pattern waits 0 ms, vibrates 15 ms, pauses 10 ms, and -1 stops
 * repetition.
 */
package com.privilia.mobile.android.zerodrive.util;

import android.content.Context;
import android.os.Vibrator;

public class VibrationHelper {

    private final static long[] vibratePattern = new long[]{0, 15, 10};

    public static void vibrate(Context context) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE))
                .vibrate(vibratePattern, -1);
    }

}
