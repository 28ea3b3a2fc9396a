/*
 * Background service that watches the default accelerometer and proximity sensors from creation
 * until it is destroyed. Accelerometer events mark a shake when the acceleration's magnitude
 * strays far enough from gravity. A proximity event reporting something nearer than the sensor's
 * maximum range then stops the service and runs ClockAsyncTask. That happens only if no shake was
 * seen in the last two seconds and the phone is idle with no call.
 */
package com.dordevik.superdreamclock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;

public class ShakeDetectionService extends Service implements SensorEventListener {

    /**
     * Thresholds in m/s² on the acceleration magnitude minus gravity: above +2.01 or below -1.01
     * counts as a shake.
     */
    private static final float SHAKE_THRESHOLD = 2.01F;
    private static final float SHAKE_THRESHOLD_NEG = -1.01F;
    /**
     * A new shake is recognised at most once per second, and a proximity trigger needs more than
     * two seconds since the last shake.
     */
    private static final int MIN_TIME_BETWEEN_SHAKES_MILLISECS = 1000;
    private static final int MIN_TIME_REST_MILLISECS = 2000;

    private SensorManager mSensorManager;
    private Sensor mProximity;
    private Sensor mShake;
    /**
     * Starts at zero, so the first events pass both time checks at once.
     */
    private long mLastShakeTime = 0;
    /**
     * Static, so it is shared across service instances; every accelerometer event resets it, and
     * it is true only right after an event that counted as a shake.
     */
    private static boolean shakeFlag = false;

    /**
     * Stays 0 without a proximity sensor, so the x < maximum-range test can never pass.
     */
    private float mProximityMaxRange = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
        mShake = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mShake, SensorManager.SENSOR_DELAY_NORMAL);
        mProximityMaxRange = mProximity != null ? mProximity.getMaximumRange() : 0;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Nothing to do when sensor accuracy changes.
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        long curTime = System.currentTimeMillis();
        float values[] = event.values;

        float x = values[0];
        float y = values[1];
        float z = values[2];

        // Example: a device at rest reads about 9.81, giving acceleration near 0 and no shake. A
        // magnitude of 12.0 gives about 2.19 and counts as a shake, and so does 8.5, which gives
        // about -1.31.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            shakeFlag = false;
            if ((curTime - mLastShakeTime) > MIN_TIME_BETWEEN_SHAKES_MILLISECS) {
                double G = SensorManager.GRAVITY_EARTH;
                double vec = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2));

                double acceleration = vec - G;

                if (acceleration > SHAKE_THRESHOLD || acceleration < SHAKE_THRESHOLD_NEG) {
                    mLastShakeTime = curTime;
                    shakeFlag = true;
                }
            }
        }

        // For proximity events values[0] is the distance, so a value below the maximum range means
        // something is close to the sensor.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY && x < mProximityMaxRange && !shakeFlag) {
            // Only react if enough time has passed since the last shake
            if ((curTime - mLastShakeTime) > MIN_TIME_REST_MILLISECS) {
                // Only proceed when no call is in progress
                TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                int callState = mgr.getCallState();
                if(callState == TelephonyManager.CALL_STATE_IDLE) {

                    // Stop the sensor service
                    Intent i = new Intent(getApplicationContext(), ShakeDetectionService.class);
                    // The service stops itself before the task starts; listening resumes only when
                    // something starts the service again.
                    getApplicationContext().stopService(i);

                    ClockAsyncTask aTask = new ClockAsyncTask(getApplicationContext());
                    aTask.execute();
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Let it continue running until it is stopped.
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, which registers
        // the listeners again in onCreate.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only used in started form.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        // Unregisters this listener from all sensors so no further events arrive; the null check
        // keeps a second call from reaching the manager.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
        }
        mShake = null;
        mProximity = null;
    }
}
