// Stand-in for the real-name verification SDK's result listener.
package com.jkjoy.listener;

public interface VerificationResultListener {
    void onSuccess(String result);

    void onFail(String message, int code);
}
