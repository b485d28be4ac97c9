/*
 * Fires when a reset timer expires and posts false to the owner's handler, so the listener learns
 * that motion has stopped.
 */
package com.gallalio.android.OpenCV;

import android.os.Message;

import java.util.TimerTask;

class ResetTimerTask extends TimerTask {
    final MotionDetection owner;

    ResetTimerTask(MotionDetection owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        final Message message = new Message();
        message.obj = false;
        owner.handler.sendMessage(message);
    }
}
