/*
 * Broadcast receiver that decodes another app's Base64 engage data to UTF-8 text and forwards it,
 * with the sender's id, to the controller's updateData.
 */
package com.cybeto.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.cybeto.sdk.common.util.Utils;

import java.nio.charset.StandardCharsets;

// engage data broadcast by other apps (RewardingService.INTENT_ACTION_KEY), Base64 in "data"
public class EngageDataReceiver extends BroadcastReceiver {

    private final RewardingServiceController controller;

    public EngageDataReceiver(RewardingServiceController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String sender = intent.getStringExtra("sender");
        String data = intent.getStringExtra("data");
        // Drops broadcasts this app sent itself and those whose data is missing or blank. A null
        // sender passes this check, because equals(null) is false.
        if (context.getPackageName().equals(sender) || !Utils.hasText(data)) {
            return;
        }
        byte[] decoded;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input.
            decoded = Base64.decode(data, Base64.NO_WRAP);
        } catch (IllegalArgumentException ex) {
            return; // not Base64: ignored
        }
        controller.updateData(sender, new String(decoded, StandardCharsets.UTF_8));
    }
}
