package com.zaltara.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives both alarms armed by AlarmScheduler and keeps the cycle going: the alarm that fired is
 * armed again for its next round, and the persistent service is started.
 */
public class SmsAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "PW_SmsAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String source = intent.getStringExtra("source");
        Log.d(TAG, "Alarm fired — source: " + source);

        if ("hourly_safety_net".equals(source)) {
            AlarmScheduler.ensureHourlySafetyNet(context);
        } else if ("user_schedule".equals(source)) {
            AlarmScheduler.scheduleUserAlarm(context);
        }

        SmsPersistentService.start(context);
    }
}
