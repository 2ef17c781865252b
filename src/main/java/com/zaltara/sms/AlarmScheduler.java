package com.zaltara.sms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

/**
 * Schedules two independent AlarmManager alarms:
 *
 *   1. User alarm   (REQUEST_CODE_USER)   — fires at the time configured in
 *      the settings (a fixed daily time, or a rolling interval from now).
 *
 *   2. Hourly alarm (REQUEST_CODE_HOURLY) — fires one hour after it is
 *      scheduled and serves as a safety-net.
 *
 * Both alarms are delivered to SmsAlarmReceiver, tagged with a "source" extra
 * that tells which alarm fired.
 */
public class AlarmScheduler {
    private static final String TAG = "PW_AlarmScheduler";

    /**
     * Distinct request codes keep the two PendingIntents separate, so scheduling or cancelling one
     * alarm never touches the other.
     */
    public static final int REQUEST_CODE_USER   = 1001;
    public static final int REQUEST_CODE_HOURLY = 1002;

    private static final long HOURLY_MS = 60L * 60L * 1000L;

    // ─── User alarm ──────────────────────────────────────────────────────────

    /**
     * Schedules the next user-configured alarm.
     */
    public static void scheduleUserAlarm(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pw_settings", Context.MODE_PRIVATE);
        boolean scheduled = prefs.getBoolean("trigger_scheduled", false);

        long triggerAt;
        // When trigger_scheduled is true a fixed daily time is used; otherwise the alarm is a
        // rolling interval from the current moment.
        if (scheduled) {
            int hour   = prefs.getInt("sched_hour", 8);
            int minute = prefs.getInt("sched_minute", 0);
            // Both calendars start from the current local time, so only the hour and minute fields
            // are overridden; seconds and millis are zeroed so a 08:00 target means exactly
            // 08:00:00.000.
            Calendar target = Calendar.getInstance();
            Calendar now    = Calendar.getInstance();
            target.set(Calendar.HOUR_OF_DAY, hour);
            target.set(Calendar.MINUTE,      minute);
            target.set(Calendar.SECOND,      0);
            target.set(Calendar.MILLISECOND, 0);
            // If the target time has already passed today, schedule for tomorrow.
            if (!target.after(now)) {
                // A target equal to now also rolls to tomorrow, so the alarm is never set for the
                // current instant.
                target.add(Calendar.DAY_OF_MONTH, 1);
            }
            triggerAt = target.getTimeInMillis();
        } else {
            // A stored value of zero or below is clamped to one minute; e.g. 30 gives now +
            // 1,800,000 ms.
            int intervalMinutes = Math.max(1, prefs.getInt("interval_minutes", 30));
            triggerAt = System.currentTimeMillis() + (intervalMinutes * 60L * 1000L);
        }

        // Each call replaces the pending user alarm, so only one user alarm is armed at a time.
        setExactAlarm(context, REQUEST_CODE_USER, triggerAt, "user_schedule");
        Log.d(TAG, "User alarm scheduled for " + new Date(triggerAt));
    }

    public static void cancelUserAlarm(Context context) {
        cancelAlarm(context, REQUEST_CODE_USER, "user_schedule");
    }

    // ─── Hourly safety-net alarm ─────────────────────────────────────────────

    public static void scheduleHourlySafetyNet(Context context) {
        long triggerAt = System.currentTimeMillis() + HOURLY_MS;
        setExactAlarm(context, REQUEST_CODE_HOURLY, triggerAt, "hourly_safety_net");
        Log.d(TAG, "Hourly safety-net scheduled for " + new Date(triggerAt));
    }

    public static void cancelHourlySafetyNet(Context context) {
        cancelAlarm(context, REQUEST_CODE_HOURLY, "hourly_safety_net");
    }

    /**
     * Guarantees the hourly alarm is live.
     */
    public static void ensureHourlySafetyNet(Context context) {
        // Always (re)schedule; setExactAlarm replaces any existing alarm with
        // the same request code, so this is safe to call repeatedly.
        scheduleHourlySafetyNet(context);
    }

    // ─── Internal helpers ────────────────────────────────────────────────────

    private static void setExactAlarm(Context context, int requestCode, long triggerAt, String source) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        Intent intent = new Intent(context, SmsAlarmReceiver.class);
        intent.putExtra("source", source);
        // FLAG_UPDATE_CURRENT refreshes the "source" extra on an existing PendingIntent with the
        // same request code instead of creating a second one.
        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // On API 31+ use an exact alarm only when the app may schedule one;
        // otherwise fall back to an inexact alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (am.canScheduleExactAlarms()) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            } else {
                // Inexact delivery may fire later than triggerAt; callers must not assume exact
                // timing on API 31+.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            }
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        }
    }

    private static void cancelAlarm(Context context, int requestCode, String source) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent intent = new Intent(context, SmsAlarmReceiver.class);
        intent.putExtra("source", source);
        // The intent and request code must match those used in setExactAlarm, or cancel finds no
        // alarm to remove.
        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        am.cancel(pi);
    }
}
