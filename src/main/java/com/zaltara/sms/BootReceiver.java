package com.zaltara.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "PW_BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // QUICKBOOT_POWERON is accepted alongside the standard boot action; any other action is
        // ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) &&
                !"android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("pw_settings", Context.MODE_PRIVATE);
        String phoneId = prefs.getString("phone_id", "").trim();

        // Always re-arm the hourly safety-net so the cycle is live after reboot.
        AlarmScheduler.ensureHourlySafetyNet(context);

        // Start the persistent service.
        SmsPersistentService.start(context);

        // The user alarm is re-armed only once a phone ID is stored; the hourly alarm and service
        // start above run regardless.
        if (!phoneId.isEmpty()) {
            Log.d(TAG, "Boot completed — re-arming user schedule");
            AlarmScheduler.scheduleUserAlarm(context);
        } else {
            Log.d(TAG, "Boot completed — no phone ID configured yet");
        }
    }
}
