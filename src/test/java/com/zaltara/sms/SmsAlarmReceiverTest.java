/*
 * Checks SmsAlarmReceiver by first booting the app so that both alarms exist, then firing each
 * alarm in turn through the AlarmManager shadow. After each firing, the alarm of that source must
 * be armed again exactly once and later than the one that fired, and a service start must have
 * been recorded.
 */
package com.zaltara.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsAlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firedAlarmsArmTheirNextRoundAndStartTheService() throws InterruptedException {
        app.getSharedPreferences("pw_settings", Context.MODE_PRIVATE).edit()
                .putString("phone_id", "555-0100").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        for (String source : new String[] {"hourly_safety_net", "user_schedule"}) {
            List<ScheduledAlarm> armed = ArmedAlarms.from(source);
            assertEquals(source, 1, armed.size());
            ScheduledAlarm fired = armed.get(0);
            // getNextStartedService removes the start it returns, so looping until null empties
            // the starts left by the boot and by the previous round.
            while (shadowOf(app).getNextStartedService() != null) {
                // Forget earlier starts, so that only this alarm's start is seen.
            }
            // The next round is measured from the clock, so a few milliseconds of delay keeps its
            // trigger strictly after the fired one even on a fast run.
            Thread.sleep(5); // so that the next round lands later than the one that fired

            // fireAlarm sends the alarm's PendingIntent; the resulting broadcast is handled when
            // the main looper is idled on the next line.
            shadowOf(ArmedAlarms.alarmManager()).fireAlarm(fired);
            shadowOf(Looper.getMainLooper()).idle();

            List<ScheduledAlarm> next = ArmedAlarms.from(source);
            assertEquals(source, 1, next.size());
            assertTrue(source, next.get(0).getTriggerAtMs() > fired.getTriggerAtMs());
            assertNotNull(source + " starts the service", shadowOf(app).getNextStartedService());
        }
    }
}
