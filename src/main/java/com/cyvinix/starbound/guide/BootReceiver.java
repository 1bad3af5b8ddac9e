/*
 * When a broadcast arrives (logged as boot), this schedules periodic RSS refreshes if the
 * auto-refresh preference allows it. It registers an inexact repeating RTC_WAKEUP alarm that
 * starts RSSFeedService with the feed URL and an isFromAlarm flag. The alarm first fires about 30
 * seconds from now and then at the stored interval.
 */
package com.cyvinix.starbound.guide;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

	private static final String TAG = "BootReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			//Restore our alarm for new RSS articles on boot
			Log.d(TAG, "OnBoot received"); 

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			// The default is true, so a user who never opened settings still gets the alarm.
			Boolean autoRefreshPref = sharedPref.getBoolean("pref_auto_refresh", true);
			if(autoRefreshPref){
				// The interval is stored as a string of milliseconds; the default 3600000 is one
				// hour. Integer.valueOf below throws on non-numeric text, the catch swallows it,
				// and no alarm is set.
				String refreshIntervalPref = sharedPref.getString("pref_refresh_interval", "3600000");
				AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent mServiceIntent = new Intent(context, RSSFeedService.class);
				mServiceIntent.putExtra("FeedURL",
						"http://playstarbound.com/feed/");
				mServiceIntent.putExtra("isFromAlarm",
						true);

				// Request code 0 with FLAG_UPDATE_CURRENT always yields the same PendingIntent
				// with updated extras, so AlarmManager replaces any earlier alarm for it instead
				// of adding a second one.
				PendingIntent pIntent = PendingIntent
						.getService(
								context,
								0,
								mServiceIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);

				alarm.setInexactRepeating(
						AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis()+30000,
						Integer.valueOf(refreshIntervalPref),
						pIntent);

				Log.d(TAG, "Newspost retrieve alarm set: " + refreshIntervalPref); 
			}

		} catch (Exception e) {
			//Don't crash on this
		}

	}
}
