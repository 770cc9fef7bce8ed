/*
 * Schedules and posts local notifications. setNotifyAlarm posts at once for zero seconds or sets a
 * one-shot alarm. setNotifyAlarmSequence sets one step of a chain of day counts, and each fired
 * alarm comes back through onReceive, which schedules the next step with the index raised by one.
 * Alarms, tap intents and posted notifications share one integer id, so a new request for an id
 * replaces the old one. notify builds the notification from the intent extras and counts three of
 * the return ids in shared preferences.
 */
package com.galsatix.mahjongvillage;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.galsatix.mahjongvillage.google.free.R;

import java.util.Calendar;

public class NotifyAlarmManager extends BroadcastReceiver {
	
	public static final String NAME_ID = "id";
	private static final String NAME_ICON = "icon";
	private static final String NAME_INDEX = "index";
	private static final String NAME_SEQUENCE = "sequence";
	private static final String NAME_TEXT = "text";
	public static final String NAME_NOTIFICATION_FLAG = "isNotification";

	public static final int NOTIFICATION_RETURN_FIRST = 6;
	public static final int NOTIFICATION_RETURN_DIAMONDS = 7;
	public static final int NOTIFICATION_RETURN_UNLIMIT_TICKETS = 6;
	public static final int NOTIFICATION_RETURN_PORTAL_VAUCHER = 8;
	public static final int NOTIFICATION_RETURN_LAST = 8;

	static final String channel_id = "default";
	static final String channel_title = "Default Channel";
	
	static String TAG = "MVNotifyAlarm";

	private static final boolean TRACE = false;
	
	/**
	 * Posts only when MyActivity.mainActivity is null, yet a non-null sequence extra advances the
	 * chain either way. Any exception, such as a NumberFormatException from a sequence element,
	 * ends in the catch.
	 */
	@Override
    public void onReceive(Context context, Intent intent) 
    {
		try{
			Log.i(TAG, "notification receive");
			if(MyActivity.mainActivity == null){
				notify(context, intent);
			}
			if(intent.getStringExtra(NAME_SEQUENCE) != null){
				setNotifyAlarmSequence(context,
							intent.getStringExtra(NAME_SEQUENCE),
							intent.getIntExtra(NAME_ICON, R.drawable.notify),
							intent.getIntExtra(NAME_INDEX, 0) + 1,
							intent.getIntExtra(NAME_ID, 0),
							intent.getStringExtra(NAME_TEXT));
			}
		} catch(Exception e){
        	
		}
    }
	
	
    /**
     * The cancel before set drops any earlier alarm for the same id, so only one alarm per id is
     * pending. seconds * 1000L is long arithmetic, so large delays don't overflow int. RTC does
     * not wake the device, so delivery waits until it is awake.
     */
    static void setNotifyAlarm(Context context, int seconds, int iconId, int index, int id, String text)
    {
		Intent intent = new Intent(context, NotifyAlarmManager.class);
		intent.putExtra(NAME_TEXT, text);
		intent.putExtra(NAME_ICON, iconId);
		intent.putExtra(NAME_INDEX, index);
		intent.putExtra(NAME_ID, id);
		// An empty sequence is still non-null, so onReceive calls setNotifyAlarmSequence. It
		// splits into one element, and a raised index of 1 or more schedules nothing.
		intent.putExtra(NAME_SEQUENCE, "");
		
		if(seconds == 0){
			notify(context, intent);
			return;
		}

		// Action, component and request code identify the pending intent while extras do not, so
		// cancelNotifyAlarm must build the same action and class to match this alarm.
		intent.setAction("com.galsatix.randomaction");
        PendingIntent pending = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    	AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	am.cancel(pending);
        am.set(AlarmManager.RTC, getDayTime(System.currentTimeMillis() + seconds * 1000L), pending);
    }

    /**
     * Elements are cumulative day counts. Example "1, 3, 7": index 0 waits 1 day, index 1 waits 3
     * - 1 = 2 days after step 0 fires, index 2 waits 4 days, and index 3 is past the end. A count
     * not above the previous one sets no alarm, which ends the chain.
     */
    static void setNotifyAlarmSequence(Context context, String sequence, int iconId, int index, int id, String text)
    {
		String[] elements = sequence.split("\\s*,\\s*");
		for(int i = 0; i < elements.length; ++i){
			
		}
		if(index < elements.length){
			Intent intent = new Intent(context, NotifyAlarmManager.class);
			intent.putExtra(NAME_TEXT, text);
			intent.putExtra(NAME_ICON, iconId);
			intent.putExtra(NAME_INDEX, index);
			intent.putExtra(NAME_ID, id);
			intent.putExtra(NAME_SEQUENCE, sequence);
			
			intent.setAction("com.galsatix.randomaction");
	        PendingIntent pending = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	
	    	AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    	am.cancel(pending);
	
	    	int previousDays = index > 0 ? Integer.parseInt(elements[index - 1]) : 0;
	    	int days = Integer.parseInt(elements[index]) - previousDays;
	    	if(days > 0){
	    		// INTERVAL_DAY is one day in ms. As a long it keeps the product from overflowing for
	    		// many days.
	    		am.set(AlarmManager.RTC_WAKEUP, getDayTime(System.currentTimeMillis() + days * AlarmManager.INTERVAL_DAY), pending);
	    	}
		}
    }

    // Times outside 10..22 o'clock are moved on by half a day
    static long getDayTime(long time){
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(time);

    	// Example: 23:30 becomes 11:30 the next day and 05:00 becomes 17:00. 22:45 stays as is,
    	// because the check looks only at the hour.
    	if(calendar.get(Calendar.HOUR_OF_DAY) >= 10 && calendar.get(Calendar.HOUR_OF_DAY) <= 22){
    		return time;
    	}

    	return time + AlarmManager.INTERVAL_HALF_DAY; //add 12 hours
    }

    /**
     * Matches the pending intent from setNotifyAlarm by class, action and request code, since
     * extras don't count. AlarmManager.cancel removes any alarm whose intent matches, and a
     * notification already shown stays.
     */
    static void cancelNotifyAlarm(Context context, int id){
        Intent intent = new Intent(context, NotifyAlarmManager.class);
        intent.setAction("com.galsatix.randomaction");
        PendingIntent pending = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    	AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	am.cancel(pending);
    }

    /**
     * The text extra holds title and body split at the first line break, with \R matching any line
     * ending. Example "Gift\nCome back\nSoon" gives title "Gift" and body "Come back\nSoon". Text
     * with no line break keeps the app name as title.
     */
    static void notify(Context context, Intent intent){
    	String title = context.getString(R.string.app_name);
    	String info = intent.getStringExtra(NAME_TEXT);
    	String[] arrLine = info.split("\\R", 2);
    	if(arrLine.length > 1){
    		title = arrLine[0];
    		info = arrLine[1];
    	}

		// The channel must exist before posting on it, and setChannel creates it only when it is
		// missing.
		setChannel(context);

    	Intent activityIntent = new Intent(context, MyActivity.class);
    	activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	activityIntent.putExtra(NAME_NOTIFICATION_FLAG, true);
    	// The id travels to the activity so it can tell which notification was tapped. It is also
    	// the tap intent's request code, so posting another id does not cancel this one.
    	activityIntent.putExtra(NAME_ID, intent.getIntExtra(NAME_ID, 0));
		
		RemoteViews notificationcollapsed = new RemoteViews(context.getPackageName(), R.layout.notify_collapsed);
	    notificationcollapsed.setTextViewText(R.id.ntf_title, title);
	    notificationcollapsed.setTextViewText(R.id.ntf_info, info);

		RemoteViews notificationexpanded = new RemoteViews(context.getPackageName(), R.layout.notify_expanded);
	    notificationexpanded.setTextViewText(R.id.ntf_title, title);
	    notificationexpanded.setTextViewText(R.id.ntf_info, info);

		// Auto-cancel removes the notification when tapped. FLAG_CANCEL_CURRENT replaces any
		// earlier tap intent with the same id, so its extras are current.
		Notification notification = new NotificationCompat.Builder(context, channel_id)
			.setCustomContentView(notificationcollapsed)
			.setCustomBigContentView(notificationexpanded)
	        .setSmallIcon(intent.getIntExtra(NAME_ICON, R.drawable.notify))
	        .setAutoCancel(true)
	        .setTicker(info)
	        .setContentIntent(PendingIntent.getActivity(context, intent.getIntExtra(NAME_ID, 0), activityIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE))
	        .setWhen(System.currentTimeMillis())
	        .setDefaults(Notification.DEFAULT_ALL)
	        .build();
	    NotificationManager notificationmanager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	    
	    notificationmanager.notify(intent.getIntExtra(NAME_ID, 0), notification);

	    // A missing id reads as -1 here but 0 above, and neither value matches the return ids.
	    int notificationId = intent.getIntExtra(NAME_ID, -1);
	    if(notificationId == NOTIFICATION_RETURN_UNLIMIT_TICKETS ||
	    		notificationId == NOTIFICATION_RETURN_DIAMONDS ||
				notificationId == NOTIFICATION_RETURN_PORTAL_VAUCHER){
	    	String name = "notify";
			// Stores the time in seconds and the id of the last return notification, and
			// increments a per-id count under keys "c6", "c7" or "c8".
			MyActivity.setSharedPreferencesLong(context, name, "time", System.currentTimeMillis() / 1000);
			MyActivity.setSharedPreferencesLong(context, name, "type", notificationId);
			String nameCount = "c" + notificationId;
			MyActivity.setSharedPreferencesLong(context, name, nameCount, MyActivity.getSharedPreferencesLong(context, name, nameCount, 0) + 1);
	    }
    }

    static void cancelAllNotifications(Context context){
    	NotificationManager notificationmanager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	notificationmanager.cancelAll();
    }

    /**
     * An existing channel is left untouched, so changes to these settings only apply where the
     * channel has not been created yet.
     */
    static void setChannel(Context context){
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel channel = notificationManager.getNotificationChannel(channel_id);
		if(channel == null) {
			int importance = NotificationManager.IMPORTANCE_HIGH;
			channel = new NotificationChannel(channel_id, channel_title, importance);
			channel.enableVibration(true);
			channel.enableLights(true);
			channel.setLightColor(Color.GREEN);
			channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			notificationManager.createNotificationChannel(channel);
		}
	}
}
