/*
 * Turns media-button key events and six custom broadcast actions into calls on the Controller
 * given to setController. Each private helper forwards only when a controller is set, so any
 * broadcast that arrives before setController, or after it is given null, is dropped with no
 * error. The custom actions reach every command, including resume and repeat, which no media key
 * triggers.
 */
package com.privilia.mobile.android.zerodrive.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class PlayerBroadcastReceiver extends BroadcastReceiver {

    /**
     * Null until setController is called, so each helper checks it before forwarding.
     */
    private Controller controller;

    private void play() {
        if (controller!=null) {
            controller.play();
        }
    }

    private void pause() {
        if (controller!=null) {
            // Pause is delegated to the controller.
            controller.pause();
        }
    }

    private void resume() {
        if (controller!=null) {
            controller.resume();
        }
    }

    private void next() {
        if (controller!=null) {
            controller.next();
        }
    }

    private void previous() {
        if (controller!=null) {
            controller.previous();
        }
    }

    private void repeat() {
        if (controller!=null) {
            controller.repeat();
        }
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            // A media-button intent without a key event extra gives null here, and the whole
            // broadcast is ignored.
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if(event!=null){
                // Only the down half of a press acts; the matching ACTION_UP is skipped, so one
                // press gives one call rather than two.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            play();
                            break;
                        // Stop falls through to pause, so both keys give the same result.
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            pause();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            next();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            previous();
                            break;
                    }
                }
            }
        } else if("com.example.mobile.android.zerodrive.receiver.ACTION_PAUSE".equals(action)) {
            pause();
        } else if("com.example.mobile.android.zerodrive.receiver.ACTION_RESUME".equals(action)) {
            resume();
        } else if("com.example.mobile.android.zerodrive.receiver.ACTION_NEXT".equals(action)) {
            next();
        } else if("com.example.mobile.android.zerodrive.receiver.ACTION_PREV".equals(action)) {
            previous();
        } else if("com.example.mobile.android.zerodrive.receiver.ACTION_PLAY".equals(action)) {
            play();
        } else if("com.example.mobile.android.zerodrive.receiver.ACTION_REPEAT".equals(action)) {
            repeat();
        }
    }

    public interface Controller{
        void repeat();
        void pause();
        void resume();
        void play();
        void next();
        void previous();
    }
}
