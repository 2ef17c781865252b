/*
 * Test helper that reads the AlarmManager shadow of the Robolectric application and filters its
 * scheduled alarms by the "source" string extra saved in each alarm's PendingIntent, so tests can
 * count the user and hourly alarms separately.
 */
package com.zaltara.sms;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;

/** The alarms that the app has armed in Robolectric's AlarmManager, by their "source" extra. */
final class ArmedAlarms {
    private ArmedAlarms() {
    }

    static AlarmManager alarmManager() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    static List<ScheduledAlarm> from(String source) {
        List<ScheduledAlarm> alarms = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            // Calling equals on source means an intent with no source extra simply does not match,
            // rather than throwing.
            if (source.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("source"))) {
                alarms.add(alarm);
            }
        }
        return alarms;
    }
}
