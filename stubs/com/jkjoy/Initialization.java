// Stand-in for the real-name verification SDK. Answers are posted to the main looper, so they
// reach the listener the caller sets right after the call. Tests set one-shot replies with
// setRealNameReply / setVerifyReply; without one, the user is unverified with no limits and
// the verification fails.
package com.jkjoy;

import android.os.Handler;
import android.os.Looper;

import com.jkjoy.listener.IsVerificationResultListener;
import com.jkjoy.listener.VerificationResultListener;

public class Initialization {
    private static IsVerificationResultListener isVerificationResultListener;
    private static VerificationResultListener verificationResultListener;
    private static String realNameReply;
    private static String verifyReply;

    /** Test hook: the json the next isRealNameVerification answers (one shot). */
    public static void setRealNameReply(String json) {
        realNameReply = json;
    }

    /** Test hook: the json the next startVerifyActivity answers with onSuccess (one shot). */
    public static void setVerifyReply(String json) {
        verifyReply = json;
    }

    public static void setIsVerificationResultListener(IsVerificationResultListener listener) {
        isVerificationResultListener = listener;
    }

    public static void setVerificationResultListener(VerificationResultListener listener) {
        verificationResultListener = listener;
    }

    public static void isRealNameVerification() {
        final String reply = realNameReply == null ? "{\"code\":0,\"verified\":false}" : realNameReply;
        realNameReply = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                isVerificationResultListener.onSuccess(reply);
            }
        });
    }

    public static void startVerifyActivity() {
        final String reply = verifyReply;
        verifyReply = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (reply == null) {
                    verificationResultListener.onFail("verification not completed", -1);
                } else {
                    verificationResultListener.onSuccess(reply);
                }
            }
        });
    }
}
