package com.dordevik.superdreamclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshSettings() throws Exception {
        MainActivityTest.restartSettingsData();
    }

    /** Saves the switches as the main screen does, then drops the instance as a new process would. */
    private void save(boolean start, boolean always, boolean during) throws Exception {
        SettingsData settingsData = SettingsData.getSettingsDataInstance(app);
        settingsData.set_start_Flag(start);
        settingsData.set_always_Flag(always);
        settingsData.set_during_Flag(during);
        settingsData.saveSettingsData(app);
        MainActivityTest.restartSettingsData();
    }

    /** Delivers BOOT_COMPLETED to each receiver that the manifest registers for it. */
    private void boot() throws Exception {
        Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
    }

    private void alarm(boolean fromFlag) {
        Intent intentAlarm = new Intent(app, AlarmReceiver.class);
        intentAlarm.putExtra(MainActivity.EXTRA_FROM_FLAG, fromFlag);
        new AlarmReceiver().onReceive(app, intentAlarm);
    }

    @Test
    public void bootWithStartAndAlwaysStartsService() throws Exception {
        save(true, true, false);
        boot();
        assertEquals(ShakeDetectionService.class.getName(),
                MainActivityTest.componentOf(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void bootWithStartOffStartsNothing() throws Exception {
        save(false, true, false);
        boot();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void fromAlarmStartsAndToAlarmStopsServiceWhileDuringIsOn() throws Exception {
        save(true, false, true);

        alarm(true);
        assertEquals(ShakeDetectionService.class.getName(),
                MainActivityTest.componentOf(shadowOf(app).getNextStartedService()));

        MainActivityTest.markServiceRunning(app);
        alarm(false);
        assertEquals(ShakeDetectionService.class.getName(),
                MainActivityTest.componentOf(shadowOf(app).getNextStoppedService()));
    }

    @Test
    public void alarmsDoNothingInAlwaysMode() throws Exception {
        save(true, true, false);

        alarm(true);
        assertNull(shadowOf(app).getNextStartedService());

        MainActivityTest.markServiceRunning(app);
        alarm(false);
        assertNull(shadowOf(app).getNextStoppedService());
    }

    /** Sets a from/to window in minutes from now, wrapped into the day. */
    private static boolean inWindow(int fromOffset, int toOffset) throws Exception {
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        int from = (now + fromOffset + 1440) % 1440;
        int to = (now + toOffset + 1440) % 1440;
        return window(from / 60, from % 60, to / 60, to % 60);
    }

    private static boolean window(int fromHour, int fromMinute, int toHour, int toMinute) throws Exception {
        MainActivityTest.restartSettingsData();
        SettingsData settingsData = SettingsData.getSettingsDataInstance(RuntimeEnvironment.getApplication());
        settingsData.set_from_Hour(fromHour);
        settingsData.set_from_Minute(fromMinute);
        settingsData.set_to_Hour(toHour);
        settingsData.set_to_Minute(toMinute);
        return DeviceBootReceiver.isNowInDuring(settingsData);
    }

    @Test
    public void windowHoldsFromInclusiveToExclusiveAndRunsOverMidnight() throws Exception {
        assertTrue(inWindow(-5, 5));
        assertFalse(inWindow(5, 10));
        assertFalse(inWindow(-10, -5));
        // From later than to: the whole day but the gap between them.
        assertTrue(inWindow(-5, -10));
        assertFalse(inWindow(5, -5));
        assertFalse(window(-1, -1, -1, -1));
    }
}
