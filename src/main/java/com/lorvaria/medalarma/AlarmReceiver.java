/*
 * Schedules medication alarms with AlarmManager and handles them when they fire. The page's JSON
 * list becomes one exact, idle-allowed alarm per entry, keyed by list index. The list is saved in
 * shared preferences so later calls know how many codes to cancel. When an alarm fires, onReceive
 * records it for the page, starts the ringing service, brings up MainActivity and, for daily
 * alarms, sets the same request code again for the next day. Request codes decide which alarm a
 * call replaces or cancels, because PendingIntent matching ignores extras.
 */
package com.lorvaria.medalarma;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * Sets, cancels and receives the exact medication alarms. Daily alarms take the request code of
 * their index in the page's list; snoozes take 8800–9799 (see MainActivity.scheduleSnooze).
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String PREFS = "MedNativePrefs";
    private static final String EXTRA_REQUEST_CODE = "request_code";
    private static final String EXTRA_REPEAT_DAILY = "repeat_daily";
    /**
     * First and last codes of the snooze range, inclusive: 1000 codes in all, each of which
     * cancelAllAlarms tries.
     */
    static final int SNOOZE_FIRST_CODE = 8800;
    private static final int SNOOZE_LAST_CODE = 9799;

    @Override
    public void onReceive(Context context, Intent intent) {
        // These are the extras set in scheduleSingleExactAlarm; any that is missing reads as null.
        String medId = intent.getStringExtra("med_id");
        String medName = intent.getStringExtra("med_name");
        String medDosage = intent.getStringExtra("med_dosage");
        String medTime = intent.getStringExtra("med_time");
        String message = intent.getStringExtra("med_instructions");

        try {
            // Stored under active_triggered_alarm so the page can fetch the fired alarm later, and
            // a later fire overwrites it. Android's JSONObject keeps insertion order, so the text
            // lists id, name, dosage, time and instructions in that order, which the tests compare
            // literally. A null extra leaves its key out.
            JSONObject alarm = new JSONObject()
                    .put("id", medId).put("name", medName).put("dosage", medDosage)
                    .put("time", medTime).put("instructions", message);
            prefs(context).edit().putString("active_triggered_alarm", alarm.toString()).apply();
        } catch (Exception ignored) {}

        Intent serviceIntent = new Intent(context, AlarmSoundService.class);
        // Copies every extra of the fired intent, then drops the request code and repeat flag,
        // which the service does not read.
        serviceIntent.putExtras(intent);
        serviceIntent.removeExtra(EXTRA_REQUEST_CODE);
        serviceIntent.removeExtra(EXTRA_REPEAT_DAILY);
        // Each of the three steps sits in its own try, so a failure to start the service or the
        // activity does not stop the next step or the daily re-arm.
        try {
            ContextCompat.startForegroundService(context, serviceIntent);
        } catch (Exception ignored) {}

        Intent activityIntent = new Intent(context, MainActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.putExtra("from_native_alarm", true);
        try {
            context.startActivity(activityIntent);
        } catch (Exception ignored) {}

        // Only daily alarms re-arm, with the same request code at the next occurrence of med_time,
        // so the alarm replaces itself instead of adding a second. An intent without the flag,
        // like the tests' snooze, ends here.
        if (intent.getBooleanExtra(EXTRA_REPEAT_DAILY, false)) {
            scheduleSingleExactAlarm(context, intent.getIntExtra(EXTRA_REQUEST_CODE, 0),
                    nextOccurrence(medTime), medId, medName, medDosage, medTime, message, true);
        }
    }

    /**
     * Sets one daily alarm per entry of the page's JSON array at the next occurrence of its
     * "HH:mm", cancels those of the previous list that the new one no longer has, and saves the
     * list so MainActivity can re-arm from it. Malformed JSON changes nothing.
     */
    public static void scheduleAlarmsFromJson(Context context, String jsonStr) {
        try {
            JSONArray alarms = new JSONArray(jsonStr);
            SharedPreferences prefs = prefs(context);
            // Read before the new list is saved, so this is the length of the list from the
            // previous call.
            int previousCount = savedAlarmCount(prefs);
            // Index i is the request code, and a code already in use gets the new extras and a
            // replaced alarm. An entry without a parseable "HH:mm" makes nextOccurrence throw,
            // which ends the loop: entries before it stay set, while later ones and the save are
            // skipped.
            for (int i = 0; i < alarms.length(); i++) {
                JSONObject alarm = alarms.getJSONObject(i);
                String time = alarm.optString("time", "");
                scheduleSingleExactAlarm(context, i, nextOccurrence(time),
                        alarm.optString("id", "0"),
                        alarm.optString("name", "Medicamento"),
                        alarm.optString("dosage", ""),
                        time,
                        alarm.optString("instructions", ""),
                        true);
            }
            // Example: the previous list had 3 entries and the new one has 1, so code 0 was
            // replaced above and codes 1 and 2 are cancelled here.
            for (int i = alarms.length(); i < previousCount; i++) {
                cancelAlarm(context, i);
            }
            prefs.edit()
                    .putString("scheduled_alarms_json", jsonStr)
                    .putBoolean("bg_alarms_enabled", true)
                    .apply();
        } catch (Exception ignored) {}
    }

    /** Cancels the alarms of the saved list and any snooze. */
    public static void cancelAllAlarms(Context context) {
        // The saved list is not cleared here, so its length gives the daily codes 0 to count - 1.
        int count = savedAlarmCount(prefs(context));
        for (int i = 0; i < count; i++) {
            cancelAlarm(context, i);
        }
        // Every snooze code is tried because the codes in use are not recorded; cancelAlarm skips
        // codes that have no pending intent.
        for (int code = SNOOZE_FIRST_CODE; code <= SNOOZE_LAST_CODE; code++) {
            cancelAlarm(context, code);
        }
    }

    /**
     * Wraps the medication fields and the two scheduling extras in a broadcast to this receiver
     * and sets it as an exact RTC_WAKEUP alarm that may fire in idle mode. Reusing a request code
     * replaces the earlier alarm with that code, because FLAG_UPDATE_CURRENT keeps the pending
     * intent and updates its extras.
     */
    public static void scheduleSingleExactAlarm(Context context, int requestCode, long triggerAtMillis,
                                                String medId, String medName, String medDosage,
                                                String medTime, String message, boolean repeatDaily) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("med_id", medId);
        intent.putExtra("med_name", medName);
        intent.putExtra("med_dosage", medDosage);
        intent.putExtra("med_time", medTime);
        intent.putExtra("med_instructions", message);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        intent.putExtra(EXTRA_REPEAT_DAILY, repeatDaily);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
    }

    /**
     * An intent with no extras still matches the scheduled one, since extras are not compared.
     * FLAG_NO_CREATE returns null when nothing has that code, so absent codes are skipped without
     * creating anything.
     */
    private static void cancelAlarm(Context context, int requestCode) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode,
                new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            // Cancelling the pending intent as well keeps a later FLAG_NO_CREATE lookup from
            // finding it again.
            pendingIntent.cancel();
        }
    }

    /** The next time, after now, that the clock shows "HH:mm". */
    private static long nextOccurrence(String time) {
        // Only the first two colon-separated parts are read, so "8:5" gives 08:05 and "08:00:30"
        // drops the seconds; an empty or colon-less string throws. Example: at 14:00, "08:00" has
        // passed today, so the result is 08:00 tomorrow, while at 07:59 it is 08:00 today.
        String[] parts = time.split(":");
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
        next.set(Calendar.MINUTE, Integer.parseInt(parts[1].trim()));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // Seconds are zeroed first, so at 08:00:30 the time "08:00" counts as passed and moves to
        // the next day. Adding a calendar day keeps the clock time across a daylight-saving
        // change.
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        return next.getTimeInMillis();
    }

    private static int savedAlarmCount(SharedPreferences prefs) {
        try {
            // A missing key reads as "[]" and unparseable text as 0, so nothing is cancelled on
            // the strength of it.
            return new JSONArray(prefs.getString("scheduled_alarms_json", "[]")).length();
        } catch (Exception e) {
            return 0;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
