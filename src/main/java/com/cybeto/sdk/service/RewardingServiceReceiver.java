/*
 * Maps three system broadcast actions to controller calls and ignores every other action.
 */
package com.cybeto.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// screen off pauses the service, screen on resumes it, user present starts a user session
public class RewardingServiceReceiver extends BroadcastReceiver {

    private final RewardingServiceController controller;

    public RewardingServiceReceiver(RewardingServiceController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each branch compares the constant with getAction, so a null action matches none and
        // nothing happens.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            controller.pauseService();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            controller.resumeService();
        } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            controller.sessionStarted();
        }
    }
}
