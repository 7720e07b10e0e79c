/*
 * Robolectric tests for the daily reminder: scheduling from the reminder and reminder_time
 * preferences, the notification the alarm posts, cancelling, and the notification permission
 * request. setReminder writes both preferences. The tests then start MainActivity or call
 * App.scheduleReminder directly and inspect the shadow AlarmManager.
 */
package de.briremex.bmi_weight_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

/** The daily reminder. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    void setReminder(boolean on, String time) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("reminder", on).putString("reminder_time", time).commit();
    }

    @Test
    public void startSetsADailyAlarmWhoseNotificationOpensTheApp() throws Exception {
        setReminder(true, "07:30");
        long now = System.currentTimeMillis();
        // Starting the activity schedules the reminder from the stored preferences.
        Robolectric.buildActivity(MainActivity.class).setup();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm is a repeating wakeup alarm with a one-day interval.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, trigger.get(Calendar.MINUTE));
        // The trigger is 07:30 local time, no more than one day from now; a trigger up to a second
        // before now still passes.
        assertTrue(alarm.getTriggerAtMs() > now - 1000 && alarm.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);

        // Firing the alarm posts one notification on the channel that App.onCreate creates.
        alarms.fireAlarm(alarm);
        DiaryTest.idle();
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, notifications.size());
        String channel = app.getString(R.string.channel_id);
        assertEquals(channel, notifications.get(0).getChannelId());
        assertEquals(app.getString(R.string.channel_name), notificationManager.getNotificationChannel(channel).getName());

        // The notification's content intent starts MainActivity.
        notifications.get(0).contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anInvalidTimeSetsNothingAndOffCancels() {
        // A time without the colon form is not parsed, so no alarm is set.
        setReminder(true, "7h30");
        App.scheduleReminder(app);
        assertNull(alarms.peekNextScheduledAlarm());

        setReminder(true, "07:30");
        App.scheduleReminder(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        setReminder(false, "07:30");
        // With the reminder off, scheduleReminder cancels the PendingIntent set before, so both
        // calls must build a matching PendingIntent.
        App.scheduleReminder(app);
        assertTrue(shadowOf(alarm.operation).isCanceled());
    }

    @Test
    public void notificationPermissionIsAskedOnceAndARefusalIsKept() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first start asks for POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Answers the request with a refusal, which the activity stores in its preferences.
        activity.onRequestPermissionsResult(1339, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.app.prefs.getBoolean("notification_permission_denied", false));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A stored refusal means the next start asks nothing.
        assertNull(shadowOf(again).getLastRequestedPermission());
    }
}
