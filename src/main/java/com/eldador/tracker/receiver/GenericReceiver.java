package com.eldador.tracker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.support.v4.app.JobIntentService;

import com.eldador.tracker.services.AlarmJobIntentService;
import com.eldador.tracker.services.TrackerService;
import com.eldador.tracker.util.CommonUtil;

/*
 * The repeating alarm (com.eldador.intent.action.ALARM_RECEIVER) keeps the service and its
 * listeners alive; boot, shutdown and GPS on/off are recorded as events.
 */
public class GenericReceiver extends BroadcastReceiver {
    private static final int ALARM_JOB_ID = 1001;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        CommonUtil.logDebug("GenericReceiver", "onReceive " + action);
        SharedPreferences sharedPref = context.getSharedPreferences("com.eldador.tracker", Context.MODE_PRIVATE);
        if ("com.eldador.intent.action.ALARM_RECEIVER".equals(action)) {
            JobIntentService.enqueueWork(context, AlarmJobIntentService.class, ALARM_JOB_ID, intent);
            CommonUtil.ensureServiceRunning(context, true, false, true);
            CommonUtil.checkLocationListeners(TrackerService.instance);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            CommonUtil.notifyDeviceStart(context, sharedPref);
            CommonUtil.rescheduleReminders(context);
        } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
            CommonUtil.sendDeviceShutdown(context);
        } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
            String provider = intent.getStringExtra(LocationManager.EXTRA_PROVIDER_NAME);
            if (provider == null || LocationManager.GPS_PROVIDER.equals(provider)) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    CommonUtil.notifyGpsOn(context);
                } else {
                    CommonUtil.sendGpsOffMessage(context);
                }
            }
        }
    }
}
