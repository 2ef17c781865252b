/*
 * Checks what BootReceiver does on a broadcast. For a boot action it arms the hourly alarm, arms
 * the user alarm only when a non-blank phone_id is stored, and starts SmsPersistentService; for
 * another action it does nothing. Each test stores phone_id, sends the broadcast and drains the
 * main looper, so the receiver has run before alarms and started services are read.
 */
package com.zaltara.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void boot(String phoneId, Intent intent) {
        app.getSharedPreferences("pw_settings", Context.MODE_PRIVATE).edit()
                .putString("phone_id", phoneId).commit();
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so without idling nothing would be armed
        // yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertServiceStarted() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SmsPersistentService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void bootWithPhoneIdArmsBothAlarmsAndStartsService() {
        boot("555-0100", new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(1, ArmedAlarms.from("hourly_safety_net").size());
        assertEquals(1, ArmedAlarms.from("user_schedule").size());
        assertServiceStarted();
    }

    @Test
    public void blankPhoneIdArmsOnlyHourlyAlarmAndStillStartsService() {
        // A phone_id of only spaces counts as blank, so the user alarm is skipped while the hourly
        // alarm and the service still come up.
        boot("   ", new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(1, ArmedAlarms.from("hourly_safety_net").size());
        assertTrue(ArmedAlarms.from("user_schedule").isEmpty());
        assertServiceStarted();
    }

    @Test
    public void quickbootPowerOnBootsLikeBootCompleted() {
        boot("555-0100", new Intent("android.intent.action.QUICKBOOT_POWERON"));

        assertEquals(1, ArmedAlarms.from("hourly_safety_net").size());
        assertEquals(1, ArmedAlarms.from("user_schedule").size());
        assertServiceStarted();
    }

    @Test
    public void otherActionArmsAndStartsNothing() {
        // The explicit class makes the broadcast reach BootReceiver whatever actions it declares,
        // so the test checks that the receiver itself ignores this action.
        boot("555-0100", new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setClass(app, BootReceiver.class));

        assertTrue(shadowOf(ArmedAlarms.alarmManager()).getScheduledAlarms().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
