/*
 * Main settings screen. Three switches choose whether the shake-detection service runs at all,
 * always, or only inside a from–to window, and two time labels open pickers that set the window.
 * Every switch click and every picked time writes into the shared SettingsData instance, saves it,
 * and redraws through prepareSuperDreamScreen. That redraw starts or stops ShakeDetectionService
 * to match the flags, shows or hides the window rows, refreshes the icons, fonts and header, loads
 * an ad, and asks for SMS and call-log permissions. While window mode is on, each redraw also
 * reschedules two daily alarms that deliver the window's start and end to AlarmReceiver.
 */
package com.dordevik.superdreamclock;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;

public class MainActivity extends AppCompatActivity {

    /**
     * Process-wide settings instance that the listeners and helpers read and write; it stays null
     * until onCreate fetches it, so none of them may run before that.
     */
    SettingsData settingsData = null;
    /**
     * Found and loaded on each redraw in prepareSuperDreamScreen; onDestroy and onBackPressed
     * destroy it and rely on at least one redraw having set it.
     */
    AdView mAdView = null;
    /**
     * Key of the boolean extra put on every alarm intent: true marks the window's start alarm,
     * false its end alarm.
     */
    public final static String EXTRA_FROM_FLAG = "com.com.dordevik.superdreamclock.EXTRA_FROM_FLAG";

    /**
     * Separate PendingIntent request codes keep the start and end alarms apart; the two intents
     * differ only in extras, so with one shared code the second schedule would replace the first.
     */
    private final static int ALARM_FROM_ID = 101;
    private final static int ALARM_TO_ID = 102;

    // Request codes for the permission requests
    protected static final int PERMISSION_READ_SMS = 99;
    protected static final int PERMISSION_CALL_LOG = 98;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Add a toolbar to the application screen
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Fetched before any listener is attached, because every listener and the first redraw use
        // this object.
        settingsData = SettingsData.getSettingsDataInstance(getApplicationContext());

        // The first redraw pushes the stored flags into the switches; Switch.setChecked does not
        // fire the click listeners, so redraws never write settings back.
        prepareSuperDreamScreen(settingsData);

        final Switch switch_Start = (Switch) findViewById(R.id.switch_Start);
        final Switch switch_Always = (Switch) findViewById(R.id.switch_Always);
        final Switch switch_During = (Switch) findViewById(R.id.switch_During);
        final TextView text_fromTime = (TextView) findViewById(R.id.fromTime);
        final TextView text_toTime = (TextView) findViewById(R.id.toTime);

        // Start is the master flag: turning it off stops the service and disables the other two
        // switches on redraw, without changing their stored values.
        switch_Start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Is the button now checked?
                boolean _start_Flag = ((Switch) v).isChecked();

                // Update application's preferred data
                settingsData.set_start_Flag(_start_Flag);
                settingsData.saveSettingsData(getApplicationContext());

                prepareSuperDreamScreen(settingsData);
            }
        });

        switch_Always.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Is the button now checked?
                boolean _always_Flag = ((Switch) v).isChecked();

                // Update application's preferred data
                settingsData.set_always_Flag(_always_Flag);
                // Always and During are kept opposite: checking one unchecks the other and
                // unchecking one checks the other, so after any click on these two exactly one
                // mode is stored.
                settingsData.set_during_Flag(!_always_Flag);
                settingsData.saveSettingsData(getApplicationContext());

                prepareSuperDreamScreen(settingsData);
            }
        });

        switch_During.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Is the button now checked?
                boolean _during_Flag = ((Switch) v).isChecked();

                // Update application's preferred data
                settingsData.set_always_Flag(!_during_Flag);
                settingsData.set_during_Flag(_during_Flag);
                settingsData.saveSettingsData(getApplicationContext());

                prepareSuperDreamScreen(settingsData);
            }
        });

        // Both labels share setMyTime, which uses the clicked view's id to choose the start or end
        // picker.
        text_fromTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setMyTime(v);
            }
        });

        text_toTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setMyTime(v);
            }
        });
    }

    /**
     * Rebuilds the whole screen from the given settings and brings the service in line with them;
     * it runs on create and after every switch click, so each call may start or stop the service
     * and always shows a toast.
     */
    private void prepareSuperDreamScreen(SettingsData settingsData) {

        boolean _start_Flag = settingsData.get_start_Flag();
        boolean _always_Flag = settingsData.get_always_Flag();
        boolean _during_Flag = settingsData.get_during_Flag();

        final Switch switch_Start = (Switch) findViewById(R.id.switch_Start);
        final Switch switch_Always = (Switch) findViewById(R.id.switch_Always);
        final Switch switch_During = (Switch) findViewById(R.id.switch_During);

        final LinearLayout lay_From = (LinearLayout) findViewById(R.id.lay_From);
        final LinearLayout lay_To = (LinearLayout) findViewById(R.id.lay_To);

        switch_Start.setChecked(_start_Flag);
        switch_Always.setChecked(_always_Flag);
        switch_During.setChecked(_during_Flag);

        // Service decision: start off means stop; start with always means run; start with during
        // runs the service only when DeviceBootReceiver.isNowInDuring returns true. For example,
        // start on, always off, during on and a false result from isNowInDuring stops the service.
        if (_start_Flag) {
            if (_always_Flag) {
                startSuperDreamService(getBaseContext());
            } else {
                if (_during_Flag && DeviceBootReceiver.isNowInDuring(settingsData)) {
                    startSuperDreamService(getBaseContext());
                } else {
                    stopSuperDreamService(getBaseContext());
                }
            }
        } else {
            stopSuperDreamService(getBaseContext());
        }

        // The mode switches are editable only while start is on, but they still show their stored
        // checked state.
        if (!_start_Flag) {
            switch_Always.setEnabled(false);
            switch_During.setEnabled(false);
        } else {
            switch_Always.setEnabled(true);
            switch_During.setEnabled(true);
        }

        // The window rows and the alarm scheduling follow the during flag alone, even when start
        // is off; INVISIBLE keeps the rows' space so the layout does not shift.
        if (_during_Flag) {
            lay_From.setVisibility(View.VISIBLE);
            lay_To.setVisibility(View.VISIBLE);
            prepareTimeScreen(settingsData);
        } else {
            lay_From.setVisibility(View.INVISIBLE);
            lay_To.setVisibility(View.INVISIBLE);
        }

        prepareSuperDreamIcons(settingsData);

        prepareSuperDreamTextStyle(settingsData);

        // A fresh ad request is built on every redraw, so every switch click reloads the ad.
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        prepareSuperDreamPermissions(settingsData);
    }

    /**
     * Shows the stored window times and reschedules both daily alarms from the stored hour and
     * minute; a label with no saved text shows the current clock time through getCurrentTime(-1,
     * -1).
     */
    private void prepareTimeScreen(SettingsData settingsData) {
        final TextView text_fromTime = (TextView) findViewById(R.id.fromTime);
        final TextView text_toTime = (TextView) findViewById(R.id.toTime);

        text_fromTime.setText(settingsData.get_from_Time().equals("") ? getCurrentTime(-1, -1) : settingsData.get_from_Time());
        text_toTime.setText(settingsData.get_to_Time().equals("") ? getCurrentTime(-1, -1) : settingsData.get_to_Time());
        // Until a time is picked, the stored hour and minute are -1; a lenient Calendar rolls them
        // back to 22:59 of the previous day, setAlarmForDream moves that forward, and so an alarm
        // is still set at 22:59:01.
        setAlarmForDream(true, settingsData.get_from_Hour(), settingsData.get_from_Minute());
        setAlarmForDream(false, settingsData.get_to_Hour(), settingsData.get_to_Minute());
    }

    /**
     * Each flag's icon is picked on or off from its stored value; the question icon never changes.
     */
    private void prepareSuperDreamIcons(SettingsData settingsData) {
        ImageView image_Start = (ImageView) findViewById(R.id.img_Start);
        ImageView image_Always = (ImageView) findViewById(R.id.img_Always);
        ImageView image_During = (ImageView) findViewById(R.id.img_During);
        ImageView image_Ques = (ImageView) findViewById(R.id.img_Ques);

        boolean _start_Flag = settingsData.get_start_Flag();
        boolean _always_Flag = settingsData.get_always_Flag();
        boolean _during_Flag = settingsData.get_during_Flag();

        int res_Start = _start_Flag ? R.drawable.icon_start_on : R.drawable.icon_start_off;
        int res_Always = _always_Flag ? R.drawable.icon_always_on : R.drawable.icon_always_off;
        int res_During = _during_Flag ? R.drawable.icon_during_on : R.drawable.icon_during_off;

        image_Start.setImageResource(res_Start);
        image_Always.setImageResource(res_Always);
        image_During.setImageResource(res_During);
        image_Ques.setImageResource(R.drawable.icon_question);
    }

    private void prepareSuperDreamTextStyle(SettingsData settingsData) {
        Typeface face_Light = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        Typeface face_Bold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");

        TextView text_Header = (TextView) findViewById(R.id.text_Header);
        TextView text_Ques = (TextView) findViewById(R.id.text_Ques);
        TextView text_Always = (TextView) findViewById(R.id.text_Always);
        TextView text_During = (TextView) findViewById(R.id.text_During);
        TextView text_fromTime = (TextView) findViewById(R.id.fromTime);
        TextView text_toTime = (TextView) findViewById(R.id.toTime);
        TextView text_From = (TextView) findViewById(R.id.text_From);
        TextView text_To = (TextView) findViewById(R.id.text_To);

        text_Header.setTypeface(face_Bold);
        text_Ques.setTypeface(face_Bold);
        text_Always.setTypeface(face_Bold);
        text_During.setTypeface(face_Bold);
        text_fromTime.setTypeface(face_Bold);
        text_toTime.setTypeface(face_Bold);
        text_From.setTypeface(face_Bold);
        text_To.setTypeface(face_Bold);

        boolean _start_Flag = settingsData.get_start_Flag();
        // The header mirrors the start flag, showing On or Off.
        text_Header.setText(_start_Flag ? "On" : "Off");
    }

    /**
     * Both permissions are asked for in one request while SMS is not granted, the call log alone
     * once it is, and again on every redraw while one is not granted.
     */
    private void prepareSuperDreamPermissions(SettingsData settingsData) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_SMS)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG},
                    PERMISSION_READ_SMS);
        } else if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CALL_LOG},
                    PERMISSION_CALL_LOG);
        }
    }

    /**
     * Starts ShakeDetectionService only when it is not already listed as running, and toasts which
     * case applied; it is static and needs only a Context.
     */
    protected static void startSuperDreamService(Context context) {
        boolean _ServiceState = isServiceRunning(context, ShakeDetectionService.class);
        if (!_ServiceState) {
            Intent intent_ShakeService = new Intent(context, ShakeDetectionService.class);
            intent_ShakeService.setAction("com.dordevik.superdreamclock.SuperDreamService");
            context.startService(intent_ShakeService);

            Toast.makeText(context.getApplicationContext(), "SuperDream is started", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context.getApplicationContext(), "SuperDream is already running", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counterpart of startSuperDreamService: stops the service only when it is found running,
     * toasting in either case.
     */
    protected static void stopSuperDreamService(Context context) {
        boolean _ServiceState = isServiceRunning(context, ShakeDetectionService.class);
        if (_ServiceState) {
            Intent intent_ShakeService = new Intent(context, ShakeDetectionService.class);
            intent_ShakeService.setAction("com.dordevik.superdreamclock.SuperDreamService");
            context.stopService(intent_ShakeService);

            Toast.makeText(context.getApplicationContext(), "SuperDream is stopped", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context.getApplicationContext(), "SuperDream is already stopped", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Walks the system's list of running services and compares fully qualified class names; the
     * first match returns true, and no match returns false.
     */
    private static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Formats a 24-hour time as h:mm followed by AM or PM, with no leading zero on the hour; -1 in
     * either argument takes that part from the current clock.
     */
    protected static String getCurrentTime(int currHour, int currMinute) {
        Calendar c = Calendar.getInstance();

        // -1 means "use the current time"
        int hour = (currHour == -1) ? c.get(Calendar.HOUR_OF_DAY) : currHour;
        int minute = (currMinute == -1) ? c.get(Calendar.MINUTE) : currMinute;

        // Convert to 12-hour clock and set AM or PM
        String tod = "";

        // Examples: hour 0 becomes 12 AM, 12 stays 12 PM, 13 becomes 1 PM and 9 stays 9 AM. So (0,
        // 5) gives 12:05 AM and (13, 7) gives 1:07 PM.
        if (hour == 0) {
            hour += 12;
            tod = "AM";
        } else if (hour == 12) {
            tod = "PM";
        } else if (hour > 12) {
            hour -= 12;
            tod = "PM";
        } else {
            tod = "AM";
        }

        // Set minute with leading zero
        String min;
        // Minutes below 10 get a leading zero, so 7 becomes 07.
        if (minute < 10)
            min = "0" + minute;
        else
            min = Integer.toString(minute);

        return hour + ":" + min + " " + tod;
    }

    /**
     * The current hour (0–23) and minute are used only as the starting time of a newly created
     * picker.
     */
    protected int getCurrentHour() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY);
    }

    protected int getCurrentMinute() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.MINUTE);
    }

    /**
     * Opens the managed dialog keyed by the clicked view's id; onCreateDialog maps that id to the
     * start or end picker.
     */
    public void setMyTime(View v) {
        showDialog(v.getId());
        Toast.makeText(getApplicationContext(), "Select a Time", Toast.LENGTH_SHORT).show();
    }

    /**
     * The Activity creates a managed dialog once per id and reuses it on later showDialog calls,
     * so a picker opens at the clock time of its first showing, not at the stored window time. Any
     * other id returns null and no dialog appears.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == R.id.fromTime) {
            return new TimePickerDialog(MainActivity.this, fromTimeListener, getCurrentHour(), getCurrentMinute(), false);
        } else if (id == R.id.toTime) {
            return new TimePickerDialog(MainActivity.this, toTimeListener, getCurrentHour(), getCurrentMinute(), false);
        }
        return null;
    }

    /**
     * Stores the picked start as display text plus hour and minute and commits. It then redraws
     * the labels, which reschedules both alarms, and schedules the start alarm once more with the
     * picked values.
     */
    private TimePickerDialog.OnTimeSetListener fromTimeListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            String _from_Time = getCurrentTime(hourOfDay, minute);

            // Update application's preferred data
            settingsData.set_from_Time(_from_Time);
            settingsData.set_from_Hour(hourOfDay);
            settingsData.set_from_Minute(minute);
            settingsData.saveSettingsData(getApplicationContext());

            prepareTimeScreen(settingsData);

            // Set the recurring alarm for this time
            setAlarmForDream(true, hourOfDay, minute);
        }
    };

    /**
     * Same steps as fromTimeListener, for the window's end, scheduled under ALARM_TO_ID.
     */
    private TimePickerDialog.OnTimeSetListener toTimeListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            String _to_Time = getCurrentTime(hourOfDay, minute);

            // Update application's preferred data
            settingsData.set_to_Time(_to_Time);
            settingsData.set_to_Hour(hourOfDay);
            settingsData.set_to_Minute(minute);
            settingsData.saveSettingsData(getApplicationContext());

            prepareTimeScreen(settingsData);

            // Set the recurring alarm for this time
            setAlarmForDream(false, hourOfDay, minute);
        }
    };

    /**
     * Schedules a daily broadcast to AlarmReceiver at hourOfDay:minute:01, the next time that
     * moment comes; the millisecond part stays at its current value.
     */
    protected void setAlarmForDream(boolean fromFlag, int hourOfDay, int minute) {

        // Set the recurring alarm for this time
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 1);
        // A loop rather than a single check, because a lenient Calendar given -1 can land a whole
        // day back; each pass adds one day until the moment is strictly in the future. Example: at
        // 14:30, 09:00 gives tomorrow at 09:00:01 and 18:00 gives today at 18:00:01.
        while (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        Intent intentAlarm = new Intent(this, AlarmReceiver.class);
        // The flag distinguishes the start of the dream from the end of the dream
        intentAlarm.putExtra(EXTRA_FROM_FLAG, fromFlag);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // With flags 0 and the same request code the same PendingIntent comes back, and
        // setRepeating on it replaces the earlier alarm, so repeated scheduling does not stack
        // alarms.
        PendingIntent sender = PendingIntent.getBroadcast(this, fromFlag ? ALARM_FROM_ID : ALARM_TO_ID, intentAlarm, 0);
        // RTC_WAKEUP fires at wall-clock time and wakes the device; the alarm repeats every
        // INTERVAL_DAY after the first trigger.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // No break here: this case falls through to action_shareIcon, so both menu items open
            // the same share chooser.
            case R.id.action_share: {


            }
            case R.id.action_shareIcon: {

                // Plain-text send intent wrapped in a chooser, so the user picks the app that
                // shares it.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "Hello, I'm using Super Dream Clock and I am loving it. " +
                        "It's the best clock display app and it's absolutely free. " +
                        "Download and try it today from https://goo.gl/p3zJNk";
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Super Dream Clock");
                startActivity(Intent.createChooser(sharingIntent, "Share using"));
                break;
            }
            case R.id.action_about: {
                Intent intentAbout = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(intentAbout);
                break;
            }
            case R.id.action_help: {
                Intent intentHelp = new Intent(getApplicationContext(), HelpActivity.class);
                startActivity(intentHelp);
                break;
            }
        }
        // Every item, handled or not, still returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ad view's resources along with the activity.
        mAdView.destroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mAdView.destroy();
    }
}
