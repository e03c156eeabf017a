/*
 * Shows the daily reminder when its alarm broadcast arrives. It makes sure the channel exists,
 * then posts a notification whose text is the intent's "userid" extra and whose tap opens
 * MainActivity.
 */
package com.elririo.elanerp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// 每日提醒: MainActivity.scheduleNotification() 設定的鬧鐘觸發時顯示通知
public class AlarmReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "daily_reminder";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel again with an existing ID updates it instead of adding a second one,
        // so doing this on every broadcast is harmless, and the notification below always names a
        // channel that exists.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each reminder.
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(intent.getStringExtra("userid"))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        // The fixed ID 0 makes each reminder replace the previous one instead of stacking.
        nm.notify(0, notification);
    }
}
