/*
 * Posts the daily reminder notification when the alarm broadcast arrives. Tapping the notification
 * opens MainActivity and removes the notification.
 */
package de.briremex.bmi_weight_control;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/** Receives the daily alarm of App.scheduleReminder and posts the reminder. */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent mainIntent = new Intent(context, MainActivity.class);
        // FLAG_IMMUTABLE is set because Android 12 and later require every PendingIntent to state
        // whether it is mutable.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.channel_id))
                .setSmallIcon(R.drawable.ic_action_note)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.reminder_text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // The fixed id 1 means each new reminder replaces the previous one instead of adding a
        // second notification.
        NotificationManagerCompat.from(context).notify(1, builder.build());
    }
}
