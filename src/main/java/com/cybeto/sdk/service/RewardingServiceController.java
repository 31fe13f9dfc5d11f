/*
 * Callbacks that the two receivers use to drive the rewarding service.
 */
package com.cybeto.sdk.service;

public interface RewardingServiceController {

    void pauseService();

    void resumeService();

    void sessionStarted();

    void updateData(String sender, String data);
}
