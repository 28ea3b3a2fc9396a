package com.dordevik.superdreamclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectionServiceTest {

    /** Test provider: each URI's last segment names a table of an in-memory database. */
    public static class TableProvider extends ContentProvider {
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowSensorManager sensors;
    private Sensor proximity;
    private Sensor accelerometer;

    @Before
    public void startService() throws Exception {
        MainActivityTest.restartSettingsData();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(proximity);
        sensors.addSensor(accelerometer);
        Robolectric.setupService(ShakeDetectionService.class);

        TableProvider calls = Robolectric.buildContentProvider(TableProvider.class).create("call_log").get();
        calls.db.execSQL("CREATE TABLE calls (type INTEGER, new INTEGER)");
        Object[][] callRows = {{3, 1}, {3, 1}, {3, 0}, {1, 1}};
        for (Object[] row : callRows) {
            calls.db.execSQL("INSERT INTO calls VALUES (?, ?)", row);
        }
        TableProvider sms = Robolectric.buildContentProvider(TableProvider.class).create("sms").get();
        sms.db.execSQL("CREATE TABLE inbox (read INTEGER)");
        for (int read : new int[]{0, 0, 0, 1}) {
            sms.db.execSQL("INSERT INTO inbox VALUES (?)", new Object[]{read});
        }
    }

    private void send(Sensor sensor, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setTimestamp(System.nanoTime()).setValues(values).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void restThenCover() {
        send(accelerometer, 0f, 0f, 9.8f);
        send(proximity, 0f, 0f, 0f);
    }

    private Intent clockOpened() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void coveredSensorStopsServiceAndShowsClockWithCounts() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);

        restThenCover();

        assertEquals(ShakeDetectionService.class.getName(),
                MainActivityTest.componentOf(shadowOf(app).getNextStoppedService()));
        Intent clock = clockOpened();
        assertEquals(ClockActivity.class.getName(), MainActivityTest.componentOf(clock));
        assertTrue((clock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(2, clock.getIntExtra(ClockActivity.EXTRA_MISSED_CALLS, -1));
        assertEquals(3, clock.getIntExtra(ClockActivity.EXTRA_UNREAD_MESSAGES, -1));
    }

    @Test
    public void countsAreZeroWithoutPermission() {
        restThenCover();

        Intent clock = clockOpened();
        assertEquals(0, clock.getIntExtra(ClockActivity.EXTRA_MISSED_CALLS, -1));
        assertEquals(0, clock.getIntExtra(ClockActivity.EXTRA_UNREAD_MESSAGES, -1));
    }

    @Test
    public void shakeJustBeforeKeepsItWaiting() {
        send(accelerometer, 0f, 0f, 20f);
        send(proximity, 0f, 0f, 0f);

        assertNull(shadowOf(app).getNextStoppedService());
        assertNull(clockOpened());
    }

    @Test
    public void startsWithoutProximitySensor() {
        sensors.removeSensor(proximity);

        Robolectric.setupService(ShakeDetectionService.class);
        send(accelerometer, 0f, 0f, 9.8f);

        assertNull(clockOpened());
    }

    @Test
    public void callInProgressKeepsItWaiting() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);

        restThenCover();

        assertNull(clockOpened());
    }

    @Test
    public void clockScreenShowsTimeAndCountsAndTapRestartsDetection() {
        Intent intent = new Intent(app, ClockActivity.class)
                .putExtra(ClockActivity.EXTRA_MISSED_CALLS, 2)
                .putExtra(ClockActivity.EXTRA_UNREAD_MESSAGES, 3);
        ClockActivity activity = Robolectric.buildActivity(ClockActivity.class, intent).setup().get();

        assertEquals(MainActivity.getCurrentTime(-1, -1),
                ((TextView) activity.findViewById(R.id.clock_Time)).getText().toString());
        assertEquals("Missed calls: 2", ((TextView) activity.findViewById(R.id.clock_Missed)).getText().toString());
        assertEquals("Unread messages: 3", ((TextView) activity.findViewById(R.id.clock_Unread)).getText().toString());

        activity.findViewById(R.id.clock_Root).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(ShakeDetectionService.class.getName(),
                MainActivityTest.componentOf(shadowOf(app).getNextStartedService()));
    }
}
