/*
 * Plays a 400 ms decelerating scale-up on a view, optionally fading it out at the same time, and
 * then calls VibrationHelper.vibrate.
 */
package com.privilia.mobile.android.zerodrive.util;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

public class ViewAnimator
{

    public static void animateView(Context context, View v, boolean increase,
            boolean fade)
    {
        AnimationSet set = new AnimationSet(true);
        Animation e;

        // With increase, the view doubles in both axes around its own centre; otherwise it doubles
        // only horizontally, around a pivot at half the parent's size.
        if(increase)
        {
            e = new ScaleAnimation(
                    1,
                    2,
                    1,
                    2,
                    ScaleAnimation.RELATIVE_TO_SELF,
                    0.5f,
                    ScaleAnimation.RELATIVE_TO_SELF,
                    0.5f
            );
        }
        else
        {
            e = new ScaleAnimation(
                    1,
                    2,
                    1,
                    1,
                    ScaleAnimation.RELATIVE_TO_PARENT,
                    0.5f,
                    ScaleAnimation.RELATIVE_TO_PARENT, 
                    0.5f
            );
        }

        set.addAnimation(e);

        if(fade)
        {
            // Goes from fully opaque to transparent; the set's duration and interpolator below
            // also apply to this child.
            e = new AlphaAnimation(1, 0);
            set.addAnimation(e);
        }

        set.setDuration(400);
        set.setInterpolator(new DecelerateInterpolator());

        v.startAnimation(set);

        // The vibration is requested right after the animation starts, not when it ends.
        VibrationHelper.vibrate(context);
    }

}
