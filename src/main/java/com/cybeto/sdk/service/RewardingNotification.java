/*
 * Posts a notification whose text is a randomly chosen configured pattern, with the app's label
 * and the points filled in, and cancels notifications that are older than a timeout. The
 * notification id is the hash code of the app id, so a new notification for the same app replaces
 * the old one, and cleanNotifications can cancel it by key. cleanNotifications takes the caller's
 * map of app id to post time and removes the expired entries from that map.
 */
package com.cybeto.sdk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.cybeto.sdk.common.util.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

// notifications about rewards, one per app; tapping opens the publisher
public class RewardingNotification {

    private static final String CHANNEL_ID = "cybetoRewards";

    public static void sendMessage(Context context, String appId, RewardingConfiguration configuration, boolean rewarded) {
        // Uses withAmount false and 0 points.
        sendMessage(context, appId, configuration, rewarded, false, 0);
    }

    public static void sendMessage(Context context, String appId, RewardingConfiguration configuration,
                                   boolean rewarded, boolean withAmount, long points) {
        // When rewarded is false the not-rewarded texts are used, whatever withAmount says.
        List<String> texts = !rewarded ? configuration.getNotificationsTextsNotRewarded()
                : withAmount ? configuration.getNotificationsTextsRewardedWithAmount()
                : configuration.getNotificationsTextsRewarded();
        // With no configured texts it falls back to the app name alone, or for a rewarded
        // with-amount message to name and points, such as "Game +25".
        String pattern = texts.isEmpty() ? (withAmount && rewarded ? "{0} +{1}" : "{0}") : texts.get(new Random().nextInt(texts.size()));
        // {1} is replaced before {0}, so an app name containing "{1}" stays as it is instead of
        // turning into points.
        String text = pattern.replace("{1}", String.valueOf(points)).replace("{0}", appName(context, appId));

        String uri = Utils.hasText(configuration.getPublisherStartUri()) ? configuration.getPublisherStartUri()
                : configuration.getPublisherId() + "://publisher";
        // Request code 0 with FLAG_UPDATE_CURRENT reuses an existing PendingIntent for the same
        // URI instead of creating another one.
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The title is this app's own label, not the label of the rewarded app.
        CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // API 26 and later need a channel. Creating one with the same id again is allowed, so it
        // is called before every post.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // setAutoCancel removes the notification when it is tapped.
        nm.notify(appId.hashCode(), builder.setSmallIcon(android.R.drawable.star_on).setContentTitle(title)
                .setContentText(text).setContentIntent(open).setAutoCancel(true).build());
    }

    // cancels and forgets the notifications older than notificationsTimeoutSecs
    public static void cleanNotifications(Context context, Map<String, Long> notifications, RewardingConfiguration configuration) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cutoff in milliseconds: a 3600 s timeout at now = 10,000,000 gives 6,400,000, and
        // entries posted before that are cancelled.
        long oldest = System.currentTimeMillis() - configuration.getNotificationsTimeoutSecs() * 1000L;
        for (Iterator<Map.Entry<String, Long>> it = notifications.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> notification = it.next();
            if (notification.getValue() < oldest) {
                nm.cancel(notification.getKey().hashCode());
                // Removing through the iterator keeps the loop valid and changes the caller's map.
                it.remove();
            }
        }
    }

    private static String appName(Context context, String appId) {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(appId, 0)).toString();
        } catch (PackageManager.NameNotFoundException ex) {
            // Packages that are not found show their id instead of a label.
            return appId;
        }
    }
}
