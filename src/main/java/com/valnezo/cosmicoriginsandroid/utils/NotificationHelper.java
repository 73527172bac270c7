package com.valnezo.cosmicoriginsandroid.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.R;
import com.valnezo.cosmicoriginsandroid.foliomodel.Dimension;
import com.valnezo.cosmicoriginsandroid.foliomodel.TargetDimension;
import com.valnezo.cosmicoriginsandroid.model.Orientation;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A helper class for displaying notifications at the application level in the device's OS
 */
@Singleton
public class NotificationHelper {
    /** The channel the notifications are posted on (API 26 and up). */
    private static final String CHANNEL_ID = "notifications";

    @Inject
    public NotificationHelper() {

    }
    /**
     * Gets the icon width dimension as configured in the resources
     * @return the icon width configured in the resources
     */
    public int getNotificationIconWidth() {
        // The value is read from resources on every call, already converted to pixels.
        return MainApplication.getAppContext().getResources().
                getDimensionPixelSize(R.dimen.notification_icon_width);
    }

    /**
     * Gets the icon height dimension as configured in the resources
     * @return the icon height configured in the resources
     */
    public int getNotificationIconHeight() {
        // Height of the icon is the same as the configured width
        return MainApplication.getAppContext().getResources().
                getDimensionPixelSize(R.dimen.notification_icon_width);
    }

    /**
     * Build a notification and send it to the OS to be considered for system notifications.
     * @param contentTitle The title of the notification
     * @param contentText The message content of the notification
     * @param largeIcon The large icon of the notification
     * @param smallIcon A resource ID that will be used for the small icon in the Notification UI
     * @param notificationId The ID of the notification
     */
    @SuppressLint("NewApi")
    public void sendNotification(String contentTitle, String contentText, Bitmap largeIcon, int smallIcon,
                                 int notificationId) {
        NotificationManager notificationManager =
                (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        // There are three paths. API 11 and up use Notification.Builder; before API 16 the
        // builder's result comes from getNotification().
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Notification.Builder builder = new Notification.Builder(MainApplication.getAppContext());
            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);
            builder.setLargeIcon(largeIcon);
            builder.setSmallIcon(smallIcon);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 on, a notification without a channel is dropped. Creating the
                // channel again leaves it as it is.
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        MainApplication.getAppContext().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
                builder.setChannelId(CHANNEL_ID);
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification = builder.build();
            } else {
                // getNotification() is the pre-API-16 way to get the same result as build().
                notification = builder.getNotification();
            }

        } else {
            // Before API 11, largeIcon is ignored and no content intent is set.
            notification = new Notification();
            notification.icon = smallIcon;
            notification.setLatestEventInfo(MainApplication.getAppContext(), contentTitle, contentText, null);
        }

        // Posting with an id that is already shown replaces that notification.
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Get a full content frame sized for the system notification based on the format
     * @param targetSize The target size of the frame that needs to be scaled
     * @param orientation The orientation we are working with
     * @return scaled size for the system notification
     */
    public Dimension getNotificationPreviewDimensions(
            TargetDimension targetSize,
            Orientation orientation) {
        int width = getNotificationIconWidth();
        int height = getNotificationIconHeight();

        // For example, an icon width of 64 with a 768x1024 target gives a ratio of 1.333, so
        // portrait height is 85. The cast truncates.
        float ratio = (float) targetSize.wideDimension / targetSize.narrowDimension;
        // Portrait keeps the width and stretches the height. Any other orientation keeps the
        // height and stretches the width.
        if (orientation == Orientation.PORTRAIT) {
            height = (int) ((float) width * ratio);
        } else {
            width = (int)((float) height * ratio);
        }

        return new Dimension(width, height);
    }
}
