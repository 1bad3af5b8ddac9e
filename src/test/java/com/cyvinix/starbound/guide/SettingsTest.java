package com.cyvinix.starbound.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.design.widget.NavigationView;

import com.cyvinix.starbound.guide.stubs.StandInSites;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private File feed;
    private StandInSites sites;
    private ShadowAlarmManager alarms;
    private NotificationManager notes;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // createTempFile leaves the feed empty; tests fill it with feed before the refresh that
        // reads it.
        feed = File.createTempFile("feed", ".xml");
        sites = StandInSites.start(feed, new File("stubs/site/wiki"));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        sites.stop();
        feed.delete();
    }

    /**
     * Builds posts items numbered from 1, each with its own pubDate. Calling it with one more post
     * adds exactly one new date, and 0 gives an empty channel.
     */
    private void feed(int posts) throws Exception {
        String items = "";
        for (int i = 1; i <= posts; i++) {
            items += "<item><title>Post " + i + "</title><link>http://playstarbound.com/" + i + "</link><pubDate>Day " + i
                    + "</pubDate><dc:creator>Ann</dc:creator><description>Text</description><content:encoded>Body</content:encoded></item>";
        }
        Files.write(feed.toPath(), ("<rss><channel>" + items + "</channel></rss>").getBytes("UTF-8"));
    }

    /**
     * taps come in pairs: a row position on the options list, then the dialog item to pick. A
     * negative second value means the row opens no dialog, as a checkbox does. The array needs an
     * even length.
     */
    private PreferenceActivity choose(Intent intent, int... taps) {
        PreferenceActivity options = Robolectric.buildActivity(OptionsMenu.class, intent).setup().get();
        Start.idle();
        // The looper is idled after each tap, so a dialog is showing before getLatestAlertDialog
        // picks it.
        for (int i = 0; i < taps.length; i += 2) {
            shadowOf(options.getListView()).performItemClick(taps[i]);
            Start.idle();
            if (taps[i + 1] >= 0) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(taps[i + 1]);
                Start.idle();
            }
        }
        return options;
    }

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Start.idle();
    }

    private ShadowAlarmManager.ScheduledAlarm fire(long interval) throws Exception {
        // Exactly one alarm must exist, so a relaunch or a reboot replaces the alarm instead of
        // adding a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(interval, alarm.getIntervalMs());
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.getWindowLengthMs());
        Intent service = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(RSSFeedService.class.getName(), service.getComponent().getClassName());
        assertEquals("http://playstarbound.com/feed/", service.getStringExtra("FeedURL"));
        assertTrue(service.getBooleanExtra("isFromAlarm", false));
        // Sending the PendingIntent queues the service start, which runServices then runs on this
        // thread.
        alarm.operation.send();
        Start.runServices();
        return alarm;
    }

    private Notification note(String text) {
        // Returns the notification posted under this id; its text reads like 1 new posts, 1
        // unread.
        Notification n = shadowOf(notes).getNotification(1111);
        assertEquals(text, shadowOf(n).getContentText());
        return n;
    }

    @Test
    public void settingsFromDrawerKeepChoices() throws Exception {
        Activity main = Start.launch();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OptionsMenu.class.getName(), next.getComponent().getClassName());
        // Taps the interval row (position 1) and picks its fourth entry, stored as 10800000 ms,
        // three hours.
        PreferenceScreen screen = choose(next, 1, 3).getPreferenceScreen();
        String keys = "";
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            keys += screen.getPreference(i).getKey() + " ";
        }
        // The key order fixes the positions choose taps: 0 auto refresh, 1 interval, 2 flash LED,
        // 3 colour, 4 on time, 5 off time.
        assertEquals("pref_auto_refresh pref_refresh_interval pref_flash_led pref_led_color pref_led_on_time pref_led_off_time ", keys);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Auto refresh was never tapped, so true comes from its default.
        assertTrue(prefs.getBoolean("pref_auto_refresh", false));
        assertEquals("10800000", prefs.getString("pref_refresh_interval", null));
    }

    @Test
    public void launchAndBootSetTheChosenAlarm() throws Exception {
        // The first interval entry stores 900000 ms, fifteen minutes; both a boot and a later
        // launch must schedule it.
        choose(null, 1, 0);
        boot();
        fire(900000);
        Start.launch();
        fire(900000);
    }

    @Test
    public void backgroundRunNotifiesWithChosenLights() throws Exception {
        // Colour row picks item 1, on time item 0, and off time item 3. The notification then
        // carries ARGB 0xFFFF0000, 500 ms on and 5000 ms off.
        choose(null, 3, 1, 4, 0, 5, 3);
        feed(1);
        boot();
        // No interval was chosen, so the alarm repeats at the 1800000 ms, thirty-minute, default.
        ShadowAlarmManager.ScheduledAlarm alarm = fire(1800000);
        Notification n = note("1 new posts, 1 unread");
        assertEquals(0xFFFF0000, n.ledARGB);
        assertEquals(500, n.ledOnMS);
        assertEquals(5000, n.ledOffMS);
        // The notification's content intent opens MainActivity.
        n.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        notes.cancelAll();
        // The feed is unchanged, so this alarm run posts no notification.
        alarm.operation.send();
        Start.runServices();
        assertEquals(0, shadowOf(notes).size());
        // Toggles the flash LED row off; it opens no dialog.
        choose(null, 2, -1);
        feed(2);
        // Post 2 is the only new post, and both posts now count as unread.
        alarm.operation.send();
        Start.runServices();
        n = note("1 new posts, 2 unread");
        // With flashing off, the lights flag is clear and the colour stays 0.
        assertEquals(0, n.flags & Notification.FLAG_SHOW_LIGHTS);
        assertEquals(0, n.ledARGB);
    }

    @Test
    public void readersDefaults() throws Exception {
        // Launching with untouched preferences must still lead to the default alarm.
        Start.launch();
        feed(1);
        boot();
        fire(1800000);
        Notification n = note("1 new posts, 1 unread");
        // Default lights: white, 1000 ms on and 3000 ms off.
        assertEquals(0xFFFFFFFF, n.ledARGB);
        assertEquals(1000, n.ledOnMS);
        assertEquals(3000, n.ledOffMS);
        // Unticks auto refresh, so the next boot sets no alarm.
        choose(null, 0, -1);
        boot();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
