/*
 * Listens to the proximity sensor at the fastest rate and reports every reading as a
 * KnockrPocketed broadcast. Its boolean extra says whether something is near. A reading at or
 * beyond the threshold also shows the Knockr window, so the screen briefly wakes when the sensor
 * is uncovered.
 */
package com.galsaza.taptaplock;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import wei.mark.standout.StandOutWindow;

public class KnockrProximity extends Service implements SensorEventListener {
	
	private SensorManager mSensorManager;

    Sensor mSensor;

    /**
     * A reading below this counts as covered; it is the sensor's maximum range capped at 1.
     * Example: a maximum of 5 gives 1, and a maximum of 0.5 gives 0.5.
     */
    float pocket;

	public void onCreate() {

        super.onCreate();
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Without a proximity sensor no listener is registered and no broadcasts are sent.
        if (mSensor != null) {

            float range = mSensor.getMaximumRange();

            if (range < 1) {
                pocket = range;
            } else {
                pocket = 1;
            }

            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
	}

	public void onSensorChanged(SensorEvent event) {
        float distance = event.values[0];
        Intent pocketed = new Intent("KnockrPocketed");
        if (distance < pocket) {
            pocketed.putExtra("pocketed", true);
            sendBroadcast(pocketed);
        } else {
            StandOutWindow.show(this, Knockr.class, 0);
            pocketed.putExtra("pocketed", false);
            sendBroadcast(pocketed);
        }

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSensorManager.unregisterListener(this);
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
