package app.transfer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.util.Log;

/**
 * Drives a proximity wake lock and forwards near and far readings to a ProximityListener.
 */
public class ProximitySensor implements SensorEventListener {


    private final SensorManager sensorManager;
    private final ProximityListener listener;
    private Sensor proximitySensor;
    private PowerManager.WakeLock wakeLock;


    /**
     * A null context or listener throws IllegalArgumentException before anything is set up.
     */
    public ProximitySensor(Context context, ProximityListener listener) {
        if (context == null || listener == null)
            throw new IllegalArgumentException("You must pass a non-null context and delegate");
        // Only the application context is used, so the player does not keep an Activity alive.
        Context applicationContext = context.getApplicationContext();
        sensorManager = (SensorManager) applicationContext.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;

        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Without a proximity sensor no wake lock is made, and the wake lock and listening methods
        // then do nothing.
        if (proximitySensor == null)
            return;
        PowerManager powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
        // This lock turns the screen off while the proximity sensor reads near. Its tag is this
        // class's simple name.
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, ProximitySensor.this.getClass().getSimpleName());


    }


    /**
     * Does nothing on a device without a proximity sensor, because no wake lock was made.
     */
    public void acquireWakeLock() {


        // The isHeld check keeps at most one acquire outstanding, so a single release frees the
        // lock.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public void startListening() {
        //if It's null it means there is no Proximity Sensor in the device So We Don't need to listen for Proximity
        if (sensorManager != null && proximitySensor != null)
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

    }

    public void releaseWakeLock() {


        // Releasing a wake lock that is not held throws, hence the check.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

    }


    public void stopListening() {
        //if It's null it means there is no Proximity Sensor in the device So We Don't need to listen for Proximity
        if (sensorManager != null && proximitySensor != null) {
            // Removes this listener from every sensor it is registered for.
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings of any other sensor type are ignored.
        if (event.sensor.getType() != Sensor.TYPE_PROXIMITY)
            return;
        // Any exception from the listener is logged here rather than thrown back to sensor
        // delivery.
        try {


            // an object is close to the sensor when the distance is below 5 and not the sensor's maximum range
            if (event.values[0] < 5 && event.values[0] != proximitySensor.getMaximumRange()) {
                // A reading equal to the sensor's maximum range counts as far even when it is
                // below 5. For example, a sensor with range 1 that reports 0 or 1 gives near for 0
                // and far for 1.
                listener.onNear();
            } else {
                listener.onFar();
            }

        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "onSensorChanged exception", e);

        }
    }

    /**
     * Accuracy changes do not affect near or far.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }



    /**
     * Every proximity reading calls exactly one of these, so the same state can be reported many
     * times in a row.
     */
    public interface ProximityListener {
        void onNear();

        void onFar();
    }
}
