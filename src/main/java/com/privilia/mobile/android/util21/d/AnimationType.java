/*
 * Lists the panel animations and loads each one's animation resource through AnimationUtils on
 * demand. AnimatedPanel.show and hide call createAnimation for every constant other than No, and
 * handle No themselves by setting the view's visibility directly. Each call loads a new Animation
 * object, so a listener set on one result does not carry over to the next.
 */
package com.privilia.mobile.android.util21.d;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.privilia.mobile.android.util21.ResourceIds.AnimIds;

public enum AnimationType
{
    /**
     * No has no animation resource; createAnimation returns null for it.
     */
    No(0),
    SlideInLeft(1),
    SlideOutLeft(2),
    SlideInRight(3),
    SlideOutRight(4),
    SlideInUp(5),
    SlideOutUp(6),
    SlideInDown(7),
    SlideOutDown(8),
    FadeSlideInLeft(9),
    FadeSlideOutLeft(10),
    FadeSlideInRight(11),
    FadeSlideOutRight(12),
    FadeSlideInUp(13),
    FadeSlideOutUp(14),
    FadeSlideInDown(15),
    FadeSlideOutDown(16),
    FadeIn(17),
    FadeInSlow(18),
    FadeOut(19),
    FadeOutSlow(20),
    FalshSlow(21);

    private int delay;

    private AnimationType(int delay)
    {
        this.delay = delay;
    }

    /**
     * Every constant except No has its own case; a new constant without a case would also yield
     * null, and AnimatedPanel would then call setAnimationListener on null.
     */
    public Animation createAnimation(Context context)
    {
        // Stays null when no case matches, which among the current constants happens only for No.
        Animation animation = null;
        switch (this)
        {
            case SlideInLeft:
                // loadAnimation inflates the resource against the given context on every call, so
                // each caller gets its own instance.
                animation = AnimationUtils.loadAnimation(context, AnimIds.slide_in_left);
                break;
            case SlideOutLeft:
                animation = AnimationUtils.loadAnimation(context, AnimIds.slide_out_left);
                break;
            case SlideInRight:
                animation = AnimationUtils.loadAnimation(context, AnimIds.slide_in_right);
                break;
            case SlideOutRight:
                animation = AnimationUtils.loadAnimation(context, AnimIds.slide_out_right);
                break;
            case SlideInUp:
                animation = AnimationUtils.loadAnimation(context, AnimIds.slide_in_up);
                break;
            case SlideOutUp:
                animation = AnimationUtils.loadAnimation(context, AnimIds.slide_out_up);
                break;
            case SlideInDown:
                animation = AnimationUtils.loadAnimation(context, AnimIds.slide_in_down);
                break;
            case SlideOutDown:
                animation = AnimationUtils.loadAnimation(context, AnimIds.slide_out_down);
                break;
            // The FadeSlide variants load resources separate from the plain Slide ones, one per
            // direction and per in or out.
            case FadeSlideInLeft:
                animation = AnimationUtils.loadAnimation(context, AnimIds.fade_slide_in_left);
                break;
            case FadeSlideOutLeft:
                animation = AnimationUtils.loadAnimation(context, AnimIds.fade_slide_out_left);
                break;
            case FadeSlideInRight:
                animation = AnimationUtils.loadAnimation(context, AnimIds.fade_slide_in_right);
                break;
            case FadeSlideOutRight:
                animation = AnimationUtils.loadAnimation(context, AnimIds.fade_slide_out_right);
                break;
            case FadeSlideInUp:
                animation = AnimationUtils.loadAnimation(context, AnimIds.fade_slide_in_up);
                break;
            case FadeSlideOutUp:
                animation = AnimationUtils.loadAnimation(context, AnimIds.fade_slide_out_up);
                break;
            case FadeSlideInDown:
                animation = AnimationUtils.loadAnimation(context, AnimIds.fade_slide_in_down);
                break;
            case FadeSlideOutDown:
                animation = AnimationUtils.loadAnimation(context, AnimIds.fade_slide_out_down);
                break;
            // Durations come from the loaded resources, not from this enum, so FadeIn and
            // FadeInSlow differ only through their resources.
            case FadeIn:
                animation = AnimationUtils.loadAnimation(context, AnimIds.fade_in);
                break;
            case FadeInSlow:
                animation = AnimationUtils.loadAnimation(context, AnimIds.fade_in_slow);
                break;
            case FadeOut:
                animation = AnimationUtils.loadAnimation(context, AnimIds.fade_out);
                break;
            case FadeOutSlow:
                animation = AnimationUtils.loadAnimation(context, AnimIds.fade_out_slow);
                break;
            // FalshSlow maps to the flash_slow resource.
            case FalshSlow:
                animation = AnimationUtils.loadAnimation(context, AnimIds.flash_slow);
                break;
        }
        // Nothing here starts the animation; callers attach a listener and start it.
        return animation;
    }
}
