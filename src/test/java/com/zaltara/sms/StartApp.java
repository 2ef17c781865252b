/*
 * Only settings given as system properties are written; the rest stay unset. After the broadcast
 * the looper is drained, and every armed alarm is printed with its source and trigger time. The
 * first recorded service start is then built and started by hand, so its foreground notification
 * can be printed.
 */
package com.zaltara.sms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;

/**
 * Starts the app in Robolectric as Android would after a reboot: the pw_settings given as -D
 * properties are stored, BOOT_COMPLETED is broadcast, and the alarms and service it brings up are
 * printed. Run with: mvn -B -q test -Dtest=StartApp [-Dphone_id=...]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Sending ShadowLog output to stdout makes the app's Log.d lines appear alongside the
        // printed lines.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        SharedPreferences.Editor settings = app.getSharedPreferences("pw_settings", Context.MODE_PRIVATE).edit();
        if (System.getProperty("phone_id") != null) {
            settings.putString("phone_id", System.getProperty("phone_id"));
        }
        if (System.getProperty("trigger_scheduled") != null) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other value
            // stores false.
            settings.putBoolean("trigger_scheduled", Boolean.parseBoolean(System.getProperty("trigger_scheduled")));
        }
        for (String key : new String[] {"sched_hour", "sched_minute", "interval_minutes"}) {
            if (System.getProperty(key) != null) {
                // Integer.parseInt throws NumberFormatException on a non-numeric value, which
                // fails the run before anything is broadcast.
                settings.putInt(key, Integer.parseInt(System.getProperty(key)));
            }
        }
        // commit writes synchronously, so the receiver reads these values when the broadcast is
        // handled.
        settings.commit();

        System.out.println("Now: " + new Date());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(ArmedAlarms.alarmManager()).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            System.out.println("Alarm armed: " + fired.getStringExtra("source")
                    + " at " + new Date(alarm.getTriggerAtMs()));
        }

        // getNextStartedService returns null if nothing was started, and the next line then throws
        // a NullPointerException.
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("Service started: " + started.getComponent().getClassName());
        // As in the unit test, the service is created and started by hand because Robolectric only
        // records the start request.
        SmsPersistentService service = Robolectric.buildService(SmsPersistentService.class, started).create().get();
        service.onStartCommand(started, 0, 1);
        System.out.println("Service in the foreground: " + shadowOf(service).getLastForegroundNotification());
    }
}
