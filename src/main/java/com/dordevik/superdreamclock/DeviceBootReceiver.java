package com.dordevik.superdreamclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * After a restart nothing runs, so on BOOT_COMPLETED the service is started again when the saved
 * settings call for it now.
 */
public class DeviceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            startSuperDreamIfDue(context);
        }
    }

    /**
     * The rule of MainActivity.prepareSuperDreamScreen: start on and always on, or start on,
     * during on and the current time inside the from/to window. Otherwise nothing is started.
     */
    static void startSuperDreamIfDue(Context context) {
        SettingsData settingsData = SettingsData.getSettingsDataInstance(context);
        if (settingsData.get_start_Flag() && (settingsData.get_always_Flag()
                || (settingsData.get_during_Flag() && isNowInDuring(settingsData)))) {
            MainActivity.startSuperDreamService(context);
        }
    }

    /**
     * True when the current time of day lies in the from/to window, from inclusive and to
     * exclusive. A from later than the to runs over midnight.
     */
    static boolean isNowInDuring(SettingsData settingsData) {
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        int from = settingsData.get_from_Hour() * 60 + settingsData.get_from_Minute();
        int to = settingsData.get_to_Hour() * 60 + settingsData.get_to_Minute();

        if (from <= to) {
            return from <= now && now < to;
        }
        return now >= from || now < to;
    }
}
