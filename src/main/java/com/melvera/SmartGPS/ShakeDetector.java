package com.melvera.SmartGPS;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Class that listens for the motion shake action and trigger
 * appropriate actions.
 *
 */
public class ShakeDetector {
    /**
     * Interface to receive the notification that shaking was
     * detected.
     */
    public interface ShakeDetectorListener {
        public void onShakeDetected();
    }

    // Used for send notification to the caller that shaking was
    // detected.
    private ShakeDetectorListener mListener;

    /**
     * The sum of squares skips the square root, so 200 is about 14.1 m/s² of total acceleration.
     * Gravity alone at rest gives about 96, so the device has to be moved hard to cross it.
     */
    private final double mShakeDetectionThreshold = 200;  // How much force to shake the phone must have (sum of the squared axis accelerations).
    private final long mMinShakeTriggerTime = 500;        // At least 0.5 seconds of shaking have to be detected.
    private final long mMinShakeQuietTime = 2000;         // 2 seconds of quiet time must pass, before another shake event will be reported.

    private SensorManager mSensorManager;
    private long mLastShakeTimestamp = 0;
    private long mShakeDelayTimestamp = 0;

    // --------------- Constructor ------------------
    public ShakeDetector(Context context, ShakeDetectorListener listener) {
        super();

        mListener = listener;
        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Registration happens only when an accelerometer exists. Without one, no shake is ever
        // reported.
        if (accelerometer != null && accelerometer.getType() == Sensor.TYPE_ACCELEROMETER)
            mSensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Must be called when the owner goes away. Otherwise the sensor keeps delivering events to
     * this listener.
     */
    public void destroy() {
        mSensorManager.unregisterListener(shakeListener);
    }

    private SensorEventListener shakeListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * The onSensorChanged method checks for a shake event and notifies the listener
         * once the shaking has stopped for the quiet time.
         */
        public void onSensorChanged(SensorEvent event) {
            // Works in three stages. The first strong sample records when shaking began. A strong
            // sample more than 500 ms after that start marks a shake. A weak sample more than 2000
            // ms after the last marked shake notifies the listener.
            if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                double acceleration = Math.pow(event.values[0], 2) +
                        Math.pow(event.values[1], 2) +
                        Math.pow(event.values[2], 2);
                if(acceleration > mShakeDetectionThreshold) {
                    if(mShakeDelayTimestamp != 0) {
                        if((SystemClock.uptimeMillis()-mShakeDelayTimestamp) > mMinShakeTriggerTime) {
                            mLastShakeTimestamp = SystemClock.uptimeMillis();
                        }
                    } else {
                        // Records when shaking began. It is cleared again when the listener is
                        // notified, or when no shake was marked within the quiet time.
                        mShakeDelayTimestamp = SystemClock.uptimeMillis();
                    }
                } else {
                    if((mLastShakeTimestamp == 0) &&
                            (SystemClock.uptimeMillis()-mShakeDelayTimestamp) > mMinShakeQuietTime) {
                        mShakeDelayTimestamp = 0;
                    }
                    if((mLastShakeTimestamp > 0) &&
                            (SystemClock.uptimeMillis()-mLastShakeTimestamp) > mMinShakeQuietTime) {

                        // Clearing this before notifying means one shake produces exactly one
                        // notification.
                        mLastShakeTimestamp = 0;
                        if (mListener != null) {

                            mShakeDelayTimestamp = 0;
                            mListener.onShakeDetected();
                        }
                    }
                }
            }
        }
    };

}
