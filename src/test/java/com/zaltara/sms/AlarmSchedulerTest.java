/*
 * Checks, under Robolectric, where AlarmScheduler arms its two alarms: the user alarm at the next
 * occurrence of a daily hour and minute or an interval ahead, exact only when the platform allows
 * it, and the hourly alarm an hour ahead. Each test writes the pw_settings keys the scheduler
 * reads and calls its static methods. It then reads back the armed alarms through ArmedAlarms,
 * picked out by their "source" extra. Times are checked as ranges between clock readings taken
 * before and after the call, since the scheduler reads the clock itself.
 */
package com.zaltara.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
    private static final long MINUTE_MS = 60L * 1000L;
    private static final long HOUR_MS = 60L * MINUTE_MS;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("pw_settings", Context.MODE_PRIVATE);

    /**
     * Fails the test unless exactly one alarm carries this source, so arming again must replace an
     * earlier alarm rather than add a second one.
     */
    private static ScheduledAlarm single(String source) {
        List<ScheduledAlarm> alarms = ArmedAlarms.from(source);
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    /** Arms the user alarm for the daily time of {@code at} and returns where it landed. */
    private Calendar scheduleDailyAt(Calendar at) {
        // commit rather than apply, so the values are written before the scheduler reads them on
        // the next line.
        prefs.edit().putBoolean("trigger_scheduled", true)
                .putInt("sched_hour", at.get(Calendar.HOUR_OF_DAY))
                .putInt("sched_minute", at.get(Calendar.MINUTE)).commit();
        AlarmScheduler.scheduleUserAlarm(app);
        Calendar landed = Calendar.getInstance();
        landed.setTimeInMillis(single("user_schedule").getTriggerAtMs());
        assertEquals(at.get(Calendar.HOUR_OF_DAY), landed.get(Calendar.HOUR_OF_DAY));
        assertEquals(at.get(Calendar.MINUTE), landed.get(Calendar.MINUTE));
        // Zero seconds and milliseconds mean the daily trigger falls exactly on the minute, not at
        // the current second.
        assertEquals(0, landed.get(Calendar.SECOND));
        assertEquals(0, landed.get(Calendar.MILLISECOND));
        return landed;
    }

    @Test
    public void dailyTimeLandsOnItsNextOccurrence() {
        Calendar soon = Calendar.getInstance();
        // Two minutes ahead leaves a margin, so the time has not yet passed when the scheduler
        // runs.
        soon.add(Calendar.MINUTE, 2);
        long ahead = scheduleDailyAt(soon).getTimeInMillis() - System.currentTimeMillis();
        assertTrue("later today lands today: " + ahead, ahead > 0 && ahead <= 2 * MINUTE_MS);

        Calendar passed = Calendar.getInstance();
        passed.add(Calendar.MINUTE, -2);
        // Example: at 10:00 a daily time of 09:58 has passed, so the alarm should land at 09:58
        // tomorrow, 23 h 58 min ahead, inside the (23 h, 24 h] range.
        ahead = scheduleDailyAt(passed).getTimeInMillis() - System.currentTimeMillis();
        assertTrue("a passed time lands tomorrow: " + ahead, ahead > 23 * HOUR_MS && ahead <= 24 * HOUR_MS);
    }

    @Test
    public void intervalModeLandsThatManyMinutesAheadAndZeroIsClampedToOneMinute() {
        // Each pair is the stored interval and the minutes expected; a stored 0 is expected to
        // land one minute ahead.
        for (int[] interval : new int[][] {{45, 45}, {0, 1}}) {
            prefs.edit().putBoolean("trigger_scheduled", false).putInt("interval_minutes", interval[0]).commit();
            long before = System.currentTimeMillis();
            AlarmScheduler.scheduleUserAlarm(app);
            long after = System.currentTimeMillis();

            long triggerAt = single("user_schedule").getTriggerAtMs();
            // With 45 minutes, the trigger must fall between before + 2,700,000 ms and after +
            // 2,700,000 ms.
            assertTrue(triggerAt >= before + interval[1] * MINUTE_MS && triggerAt <= after + interval[1] * MINUTE_MS);
        }
    }

    @Test
    public void userAlarmIsExactOnlyWhenExactAlarmsAreAllowed() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AlarmScheduler.scheduleUserAlarm(app);
        // WINDOW_EXACT marks an alarm armed with an exact set call; any other window length means
        // an inexact one.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, single("user_schedule").getWindowLengthMs());

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        AlarmScheduler.scheduleUserAlarm(app);
        assertNotEquals(ShadowAlarmManager.WINDOW_EXACT, single("user_schedule").getWindowLengthMs());
    }

    @Test
    public void cancellingEitherAlarmLeavesTheOther() {
        // Both alarms are armed first, so each cancel is checked to remove only its own alarm.
        AlarmScheduler.scheduleUserAlarm(app);
        AlarmScheduler.scheduleHourlySafetyNet(app);
        AlarmScheduler.cancelUserAlarm(app);
        assertTrue(ArmedAlarms.from("user_schedule").isEmpty());
        // single also asserts that the surviving alarm is still armed exactly once.
        single("hourly_safety_net");

        AlarmScheduler.scheduleUserAlarm(app);
        AlarmScheduler.cancelHourlySafetyNet(app);
        assertTrue(ArmedAlarms.from("hourly_safety_net").isEmpty());
        single("user_schedule");
    }

    @Test
    public void ensureHourlySafetyNetTwiceLeavesOneAlarmAnHourAhead() {
        long before = System.currentTimeMillis();
        AlarmScheduler.ensureHourlySafetyNet(app);
        // The second call must leave a single alarm that is still within an hour of the calls.
        AlarmScheduler.ensureHourlySafetyNet(app);
        long after = System.currentTimeMillis();

        long triggerAt = single("hourly_safety_net").getTriggerAtMs();
        assertTrue(triggerAt >= before + HOUR_MS && triggerAt <= after + HOUR_MS);
    }
}
