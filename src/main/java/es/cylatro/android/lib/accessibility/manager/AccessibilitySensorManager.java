/*
 * Watches the device's first proximity sensor and calls the input manager's onProximityTrigger
 * whenever a reading falls below the sensor's maximum range. Registration happens in the
 * constructor, and stop unregisters the listener and drops the manager. Without a proximity
 * sensor, nothing is registered and the class stays idle.
 */
package es.cylatro.android.lib.accessibility.manager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class AccessibilitySensorManager implements SensorEventListener
{
	private SensorManager sensorManager;
	private Sensor sensor;
	private List<Sensor> sensors;
	private float maxRange = 0;
	private AccessibilityInputManager inputManager = null;
	
	AccessibilitySensorManager(Context context, final AccessibilityInputManager inputManager)
	{
		this.inputManager = inputManager;
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		sensors = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
		if (sensors.size() > 0)
			sensor = sensors.get(0);
		if (sensor != null)
		{
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			maxRange = sensor.getMaximumRange();
		}
	}
	
	public void stop()
	{
		// After the first call, inputManager is null, so a repeated stop skips unregistering.
		if (sensorManager != null && sensor != null)
		{
			if (inputManager != null)
				sensorManager.unregisterListener(this, sensor);
		}
		this.inputManager = null;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		try
		{
			if (event.sensor.getType() != Sensor.TYPE_PROXIMITY)
				return;
			// A reading below the maximum range counts as near: with a maximum of 5.0, a reading
			// of 0.0 triggers and 5.0 does not. Exceptions are swallowed, including the one raised
			// when an event arrives after stop has cleared inputManager.
			if (event.values[0] < this.maxRange)
				inputManager.onProximityTrigger();
		}
		catch(Exception e) {}
	}
}
