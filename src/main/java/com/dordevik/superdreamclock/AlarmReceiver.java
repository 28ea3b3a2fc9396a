package com.dordevik.superdreamclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the two daily alarms of MainActivity.setAlarmForDream: the "from" alarm starts the
 * service and the "to" alarm stops it, only while start and during are both on.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SettingsData settingsData = SettingsData.getSettingsDataInstance(context);
        if (!settingsData.get_start_Flag() || !settingsData.get_during_Flag()) {
            return;
        }

        if (intent.getBooleanExtra(MainActivity.EXTRA_FROM_FLAG, false)) {
            MainActivity.startSuperDreamService(context);
        } else {
            MainActivity.stopSuperDreamService(context);
        }
    }
}
