/*
 * Tests local notifications set through MyActivity's static methods and handled by
 * NotifyAlarmManager: posting at once, alarms, moving times into the day, and multi-step
 * sequences. Posted notifications and scheduled alarms are read through Robolectric shadows of the
 * application's system services. An activity is started before each test because the sequence test
 * destroys it to see the changed behaviour.
 */
package com.galsatix.mahjongvillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galsatix.mahjongvillage.google.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NotifyAlarmManagerTest {
    private Application context;
    private ActivityController<MyActivity> controller;
    private NotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MyActivity.class).setup();
        context = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void zeroSecondsPostsAtOnceAndTapOpensTheGame() throws Exception {
        // A delay of zero posts at once. The text is split at the newline into the title and the
        // info line.
        MyActivity.setNotifyAlarm(0, R.drawable.notify, 0, NotifyAlarmManager.NOTIFICATION_RETURN_DIAMONDS, "Diamonds\nCome back");

        Notification notification = shadowOf(notifications).getNotification(NotifyAlarmManager.NOTIFICATION_RETURN_DIAMONDS);
        View view = notification.contentView.apply(context, null);
        assertEquals("Diamonds", ((TextView) view.findViewById(R.id.ntf_title)).getText().toString());
        assertEquals("Come back", ((TextView) view.findViewById(R.id.ntf_info)).getText().toString());
        assertEquals(1, MyActivity.getSharedPreferencesLong(context, "notify", "c7", 0));

        // getSavedIntent returns the Intent wrapped in the PendingIntent. It targets MyActivity
        // and carries the notification id.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MyActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(NotifyAlarmManager.NOTIFICATION_RETURN_DIAMONDS, tap.getIntExtra(NotifyAlarmManager.NAME_ID, 0));

        // Text without a newline uses the app name as the title.
        MyActivity.setNotifyAlarm(0, R.drawable.notify, 0, 3, "One line");
        view = shadowOf(notifications).getNotification(3).contentView.apply(context, null);
        assertEquals("Mahjong Village", ((TextView) view.findViewById(R.id.ntf_title)).getText().toString());
        // the first notification still opens the game after another id was posted
        notification.contentIntent.send();
        assertEquals(NotifyAlarmManager.NOTIFICATION_RETURN_DIAMONDS,
                shadowOf(context).getNextStartedActivity().getIntExtra(NotifyAlarmManager.NAME_ID, 0));

        MyActivity.cancelAllNotifications();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void alarmIsMovedIntoDayHoursAndCanBeCancelled() {
        // The alarm is set one hour ahead, but getDayTime may shift it, so only the hour range is
        // checked.
        MyActivity.setNotifyAlarm(3600, R.drawable.notify, 0, 4, "Later");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertTrue(at.get(Calendar.HOUR_OF_DAY) >= 10 && at.get(Calendar.HOUR_OF_DAY) <= 22);
        assertEquals("com.galsatix.randomaction", shadowOf(alarm.operation).getSavedIntent().getAction());

        // Cancelling by id removes the only alarm that was set.
        MyActivity.cancelNotifyAlarm(4);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void dayTimeKeepsTenToTwentyTwoAndMovesOtherHoursByHalfADay() {
        Calendar at = Calendar.getInstance();
        // 22:59 is kept as it is. 3:00 and 23:00 move by 43200000 ms (12 h), to 15:00 and to 11:00
        // the next day.
        at.set(2026, Calendar.MARCH, 3, 22, 59);
        assertEquals(at.getTimeInMillis(), NotifyAlarmManager.getDayTime(at.getTimeInMillis()));
        at.set(Calendar.HOUR_OF_DAY, 3);
        assertEquals(at.getTimeInMillis() + 43200000L, NotifyAlarmManager.getDayTime(at.getTimeInMillis()));
        at.set(Calendar.HOUR_OF_DAY, 23);
        assertEquals(at.getTimeInMillis() + 43200000L, NotifyAlarmManager.getDayTime(at.getTimeInMillis()));
    }

    @Test
    public void sequenceReArmsItsNextStepAndPostsOnlyWithoutAnActivity() {
        // The step list is given in days and may contain spaces after the commas.
        MyActivity.setNotifyAlarmSequence("1, 3", R.drawable.notify, 0, 5, "Daily");
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        Intent fired = shadowOf(first.operation).getSavedIntent();
        assertEquals(0, fired.getIntExtra("index", -1));

        // While the activity is alive, a fired step posts nothing but still arms the next step.
        new NotifyAlarmManager().onReceive(context, fired);
        assertEquals(0, shadowOf(notifications).size());
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        Intent second = shadowOf(next.operation).getSavedIntent();
        assertEquals(1, second.getIntExtra("index", -1));
        // "1, 3": the second step comes two days after the alarm fires, one day after the first step.
        assertEquals(86400000L, next.getTriggerAtMs() - first.getTriggerAtMs());

        // Destroying the activity makes the next fired step post its notification.
        controller.pause().stop().destroy();
        new NotifyAlarmManager().onReceive(context, second);
        assertEquals(1, shadowOf(notifications).size());
        // The last step arms nothing more.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(1, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("index", -1));
    }
}
