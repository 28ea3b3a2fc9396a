package com.dordevik.superdreamclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Drops the process-wide SettingsData, as a new process would, so it reads the saved file again. */
    static void restartSettingsData() throws Exception {
        Field field = SettingsData.class.getDeclaredField("settingsData");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Makes ActivityManager list the detection service as running, so that stopping it acts. */
    static void markServiceRunning(Context context) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(context, ShakeDetectionService.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
    }

    static String componentOf(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Before
    public void freshSettings() throws Exception {
        restartSettingsData();
    }

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Switch switchOf(MainActivity activity, int id) {
        return (Switch) activity.findViewById(id);
    }

    private static String textOf(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void openingShowsSavedStateAsksPermissionsAndStartsService() {
        MainActivity activity = open();

        assertEquals("On", textOf(activity, R.id.text_Header));
        assertTrue(switchOf(activity, R.id.switch_Start).isChecked());
        assertTrue(switchOf(activity, R.id.switch_Always).isChecked());
        assertFalse(switchOf(activity, R.id.switch_During).isChecked());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lay_From).getVisibility());
        assertEquals(ShakeDetectionService.class.getName(), componentOf(shadowOf(app).getNextStartedService()));
        assertEquals(Arrays.asList(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void startOffShowsOffDisablesModesAndStopsService() {
        MainActivity activity = open();
        markServiceRunning(app);

        switchOf(activity, R.id.switch_Start).performClick();

        assertEquals("Off", textOf(activity, R.id.text_Header));
        assertFalse(switchOf(activity, R.id.switch_Always).isEnabled());
        assertFalse(switchOf(activity, R.id.switch_During).isEnabled());
        assertEquals(ShakeDetectionService.class.getName(), componentOf(shadowOf(app).getNextStoppedService()));
    }

    @Test
    public void duringOnShowsTimeRowsAndSetsBothDailyAlarms() {
        MainActivity activity = open();
        long now = System.currentTimeMillis();

        switchOf(activity, R.id.switch_During).performClick();

        assertFalse(switchOf(activity, R.id.switch_Always).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_From).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_To).getVisibility());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.getNextScheduledAlarm().getIntervalMs());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertTrue(alarm.getTriggerAtMs() > now);
        }
    }

    @Test
    public void pickingFromTimeShowsSavesAndSchedulesIt() throws Exception {
        MainActivity activity = open();

        activity.findViewById(R.id.fromTime).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).getIs24HourView());
        dialog.updateTime(19, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals("7:05 PM", textOf(activity, R.id.fromTime));
        Calendar trigger = Calendar.getInstance();
        boolean scheduled = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            trigger.setTimeInMillis(alarm.getTriggerAtMs());
            scheduled |= trigger.get(Calendar.HOUR_OF_DAY) == 19 && trigger.get(Calendar.MINUTE) == 5;
        }
        assertTrue(scheduled);

        restartSettingsData();
        SettingsData settingsData = SettingsData.getSettingsDataInstance(app);
        assertEquals("7:05 PM", settingsData.get_from_Time());
        assertEquals(19, settingsData.get_from_Hour());
        assertEquals(5, settingsData.get_from_Minute());
    }

    @Test
    public void menuSharesAndOpensAboutAndHelp() {
        MainActivity activity = open();

        for (int id : new int[]{R.id.action_share, R.id.action_shareIcon}) {
            shadowOf(activity).clickMenuItem(id);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Super Dream Clock"));
        }

        shadowOf(activity).clickMenuItem(R.id.action_about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), componentOf(about));
        Robolectric.buildActivity(AboutActivity.class, about).setup();

        shadowOf(activity).clickMenuItem(R.id.action_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), componentOf(help));
        Robolectric.buildActivity(HelpActivity.class, help).setup();
    }

    @Test
    public void switchesComeBackAfterRestart() throws Exception {
        MainActivity activity = open();
        switchOf(activity, R.id.switch_During).performClick();
        switchOf(activity, R.id.switch_Start).performClick();

        restartSettingsData();
        MainActivity reopened = open();

        assertEquals("Off", textOf(reopened, R.id.text_Header));
        assertFalse(switchOf(reopened, R.id.switch_Start).isChecked());
        assertFalse(switchOf(reopened, R.id.switch_Always).isChecked());
        assertTrue(switchOf(reopened, R.id.switch_During).isChecked());
    }

    @Test
    public void currentTimeUsesTwelveHourClock() {
        assertEquals("12:05 AM", MainActivity.getCurrentTime(0, 5));
        assertEquals("12:30 PM", MainActivity.getCurrentTime(12, 30));
        assertEquals("1:07 PM", MainActivity.getCurrentTime(13, 7));
        assertEquals("11:59 AM", MainActivity.getCurrentTime(11, 59));
    }
}
