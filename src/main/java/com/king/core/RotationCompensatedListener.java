package com.king.core;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.Display;
import android.view.Surface;

/**
 * Remaps the accelerometer's x and y axes from the device's natural orientation to the current
 * display rotation, then hands the event on to the listener (the game activity).
 */
class RotationCompensatedListener implements SensorEventListener {
	private final SensorEventListener mListener;
	private final Display mDisplay;

	RotationCompensatedListener(SensorEventListener listener, Display display) {
		mListener = listener;
		mDisplay = display;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		final float x = event.values[0];
		final float y = event.values[1];

		switch (mDisplay.getRotation()) {
		case Surface.ROTATION_90:
			event.values[0] = -y;
			event.values[1] = x;
			break;
		case Surface.ROTATION_180:
			event.values[0] = -x;
			event.values[1] = -y;
			break;
		case Surface.ROTATION_270:
			event.values[0] = y;
			event.values[1] = -x;
			break;
		}

		mListener.onSensorChanged(event);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		mListener.onAccuracyChanged(sensor, accuracy);
	}
}
