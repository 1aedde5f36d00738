/*
 * Robolectric tests of alarm scheduling and firing, driven through the bridge object that
 * MainActivity registers on its WebView, as the page would call it. Scheduled alarms are read from
 * the shadow AlarmManager and their broadcast intents from the shadow PendingIntent. This lets
 * each test check trigger time, type, request code and extras without waiting. To fire an alarm, a
 * test cancels it and hands its saved intent to a new AlarmReceiver, so any alarm left afterwards
 * was re-armed by the receiver.
 */
package com.lorvaria.medalarma;

import static com.lorvaria.medalarma.MainActivityTest.bridgeOf;
import static com.lorvaria.medalarma.MainActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * The broadcast intent, extras included, that the alarm would deliver.
     */
    private static Intent intentOf(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /**
     * Finds an alarm by med_id, so nothing relies on the order of the scheduled list; get throws
     * when none matches, which fails the test.
     */
    private static Intent withId(List<ScheduledAlarm> scheduled, String medId) {
        return scheduled.stream().map(AlarmReceiverTest::intentOf)
                .filter(intent -> medId.equals(intent.getStringExtra("med_id"))).findFirst().get();
    }

    @Test
    public void schedulesOneExactDailyAlarmPerEntryAndSavesTheList() {
        MainActivity.NativeAlarmBridge bridge = bridgeOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The second entry gives only a time, to check the default for every other field.
        String json = "[{\"id\":\"1\",\"name\":\"Ibuprofeno\",\"dosage\":\"400 mg\",\"time\":\"08:00\",\"instructions\":\"Con comida\"},"
                + "{\"time\":\"21:30\"}]";
        bridge.scheduleAlarms(json);

        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        long now = System.currentTimeMillis();
        for (ScheduledAlarm alarm : scheduled) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertTrue(alarm.allowWhileIdle);
            // Each trigger lies within the next 24 hours, falls on the minute its med_time names
            // and has zero seconds, so no entry is set a day late.
            assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + DAY);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            String time = String.format(Locale.ROOT, "%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
            assertEquals(intentOf(alarm).getStringExtra("med_time"), time);
            assertEquals(0, at.get(Calendar.SECOND));
            // Daily codes are list indexes, so they must stay clear of the 8800–9799 snooze range.
            int code = shadowOf(alarm.operation).getRequestCode();
            assertTrue(code < 8800 || code > 9799);
        }
        Intent first = withId(scheduled, "1");
        Intent second = withId(scheduled, "0");
        assertEquals("Ibuprofeno", first.getStringExtra("med_name"));
        assertEquals("400 mg", first.getStringExtra("med_dosage"));
        assertEquals("Con comida", first.getStringExtra("med_instructions"));
        assertEquals("0", second.getStringExtra("med_id"));
        assertEquals("Medicamento", second.getStringExtra("med_name"));
        assertEquals("21:30", second.getStringExtra("med_time"));
        // The list is saved exactly as the page sent it.
        assertEquals(json, prefs(app).getString("scheduled_alarms_json", null));

        // Truncated JSON fails to parse before anything changes, so both alarms and the saved list
        // stay.
        bridge.scheduleAlarms("[{\"id\":\"1\"");
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertEquals(json, prefs(app).getString("scheduled_alarms_json", null));

        // A one-entry list replaces code 0 and cancels code 1, left over from the two-entry list.
        bridge.scheduleAlarms("[{\"id\":\"2\",\"time\":\"12:15\"}]");
        scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals("2", intentOf(scheduled.get(0)).getStringExtra("med_id"));
    }

    @Test
    public void cancelAllRemovesEveryAlarmAndStopsTheRearmOnStop() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The list is written straight to preferences; stopping the activity then arms one alarm
        // from it, as the next assertion shows.
        prefs(app).edit().putString("scheduled_alarms_json", "[{\"id\":\"1\",\"time\":\"08:00\"}]").commit();
        controller.pause().stop();
        assertEquals(1, alarms().getScheduledAlarms().size());

        MainActivity.NativeAlarmBridge bridge = bridgeOf(controller.get());
        // A snooze adds a second alarm whose code comes from the snooze range.
        bridge.scheduleSnooze("1", "Ibuprofeno", "400 mg", "08:00", 5);
        assertEquals(2, alarms().getScheduledAlarms().size());
        // The daily alarm and the snooze both go, and bg_alarms_enabled ends up false.
        bridge.cancelAllAlarms();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(prefs(app).getBoolean("bg_alarms_enabled", true));

        // Running the lifecycle again through stop arms nothing, because cancelling turned the
        // re-arm off.
        controller.restart().start().resume().pause().stop().destroy();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void snoozeSetsOneAlarmMinutesAhead() {
        MainActivity.NativeAlarmBridge bridge = bridgeOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Two clock reads bracket the call to absorb the time it takes; 10 minutes is 600,000 ms.
        long before = System.currentTimeMillis();
        bridge.scheduleSnooze("3", "Paracetamol", "1 g", "10:00", 10);
        long after = System.currentTimeMillis();

        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ScheduledAlarm alarm = scheduled.get(0);
        assertTrue(alarm.triggerAtTime >= before + 600_000 && alarm.triggerAtTime <= after + 600_000);
        int code = shadowOf(alarm.operation).getRequestCode();
        assertTrue(code >= 8800 && code <= 9799);
        // A snooze carries its own instructions text in place of the medication's.
        assertEquals("Alarma pospuesta (10 min)", intentOf(alarm).getStringExtra("med_instructions"));
        assertEquals("Paracetamol", intentOf(alarm).getStringExtra("med_name"));
    }

    @Test
    public void firedAlarmRingsOpensTheAppAndRepeatsOnlyWhenDaily() {
        MainActivity.NativeAlarmBridge bridge = bridgeOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The daily time is the current minute, so the next occurrence falls tomorrow and a re-arm
        // is easy to spot.
        String nowTime = new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(System.currentTimeMillis()));
        bridge.scheduleAlarms("[{\"id\":\"1\",\"name\":\"Ibuprofeno\",\"dosage\":\"400 mg\",\"time\":\"" + nowTime
                + "\",\"instructions\":\"Con comida\"}]");
        ScheduledAlarm daily = alarms().getScheduledAlarms().get(0);
        Intent fired = intentOf(daily);
        // Cancelled so that any alarm found later must have been set by onReceive.
        app.getSystemService(AlarmManager.class).cancel(daily.operation);

        new AlarmReceiver().onReceive(app, fired);

        // Compared as text, since the fields come out in insertion order.
        assertEquals("{\"id\":\"1\",\"name\":\"Ibuprofeno\",\"dosage\":\"400 mg\",\"time\":\"" + nowTime
                + "\",\"instructions\":\"Con comida\"}", prefs(app).getString("active_triggered_alarm", null));

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlarmSoundService.class.getName(), service.getComponent().getClassName());
        assertEquals("Ibuprofeno", service.getStringExtra("med_name"));
        assertEquals("Con comida", service.getStringExtra("med_instructions"));

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("from_native_alarm", false));
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        List<ScheduledAlarm> again = alarms().getScheduledAlarms();
        assertEquals(1, again.size());
        // Example: at 10:15:20 the re-armed trigger is tomorrow at 10:15:00, 20 seconds short of a
        // day, so the gap lies between a day less one minute and a full day.
        long ahead = again.get(0).triggerAtTime - System.currentTimeMillis();
        assertTrue(ahead > DAY - 60_000 && ahead <= DAY);
        app.getSystemService(AlarmManager.class).cancel(again.get(0).operation);

        // A snooze fired the same way is not daily, so nothing is re-armed.
        bridge.scheduleSnooze("1", "Ibuprofeno", "400 mg", nowTime, 5);
        ScheduledAlarm snooze = alarms().getScheduledAlarms().get(0);
        app.getSystemService(AlarmManager.class).cancel(snooze.operation);
        new AlarmReceiver().onReceive(app, intentOf(snooze));
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // The intent that onReceive started opens the activity. The page check runs only after 400
        // ms of main-looper time, not during setup.
        MainActivity launched = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        assertNull(shadowOf(launched.getBridge().getWebView()).getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("if(window.checkNativeTriggeredAlarm){window.checkNativeTriggeredAlarm();}",
                shadowOf(launched.getBridge().getWebView()).getLastEvaluatedJavascript());
    }
}
