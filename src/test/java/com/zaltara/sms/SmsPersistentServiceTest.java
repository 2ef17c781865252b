/*
 * Checks the two halves of SmsPersistentService separately. start must record a service start
 * aimed at the class. The service is then built and driven by hand with onStartCommand, which must
 * return START_STICKY and leave an ongoing notification in the foreground.
 */
package com.zaltara.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsPersistentServiceTest {

    @Test
    public void startRunsTheServiceStickyInTheForeground() {
        Application app = RuntimeEnvironment.getApplication();
        SmsPersistentService.start(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SmsPersistentService.class.getName(), started.getComponent().getClassName());

        // Robolectric only records the start request, so the recorded intent is used to create the
        // service and call onStartCommand directly.
        SmsPersistentService service = Robolectric.buildService(SmsPersistentService.class, started).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // FLAG_ONGOING_EVENT is the flag that setOngoing(true) sets on the built notification.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertFalse(shadowOf(service).isForegroundStopped());
    }
}
