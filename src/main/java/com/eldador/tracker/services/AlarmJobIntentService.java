package com.eldador.tracker.services;

import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.eldador.tracker.util.CommonUtil;

public class AlarmJobIntentService extends JobIntentService {

    /**
     * Every enqueued job reschedules the repeating alarm, then stops the service.
     */
    @Override
    protected synchronized void onHandleWork(Intent intent) {
        CommonUtil.scheduleRepeatingAlarm(true, this);
        // runs after the receiver's check, so an unregistered device's alarm is cancelled again here
        CommonUtil.ensureServiceRunning(this, true, true, true);
        stopSelf();
    }
}
