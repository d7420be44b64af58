/*
 * Tests that SensorMonitor turns sensor events and activity-recognition results into form
 * variables and raised events. A shadow sensor manager delivers readings, and its listeners show
 * whether monitoring was stopped. A send helper posts each reading and then runs the main looper,
 * because the writes to variables and the events are only seen after queued work runs. A recording
 * shadow collects the sampling periods that the listeners request.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensorMonitorTest
{
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh form, sensor manager
     * and monitor.
     */
    CMyFormDlg form = ScannerConnectionTest.start();
    SensorManager manager = (SensorManager) form.getSystemService(Context.SENSOR_SERVICE);
    SensorMonitor monitor = new SensorMonitor();

    void send(Sensor sensor, long millis, float... values)
    {
        // The timestamp is in nanoseconds, so send(sensor, 1000, ...) stamps the event at
        // 1,000,000,000 ns.
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(millis * 1000000).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sensor service, noting the sampling period (in microseconds) that each listener asks for. */
    @Implements(SensorManager.class)
    public static class SamplingSensorManager extends ShadowSensorManager
    {
        /**
         * Static because Robolectric creates the shadow, so the list outlives one test and is
         * cleared at the start of the test that reads it.
         */
        static final List<Integer> periods = new ArrayList<Integer>();

        @Implementation
        protected boolean registerListener(SensorEventListener listener, Sensor sensor, int samplingPeriodUs)
        {
            periods.add(samplingPeriodUs);
            return super.registerListener(listener, sensor, samplingPeriodUs);
        }
    }

    @Test
    @Config(shadows = SamplingSensorManager.class)
    public void eachSensorWritesItsReadingIntoItsTargetAndRaisesItsEvent()
    {
        SamplingSensorManager.periods.clear();
        int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION,
                Sensor.TYPE_PROXIMITY, Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_LIGHT, Sensor.TYPE_PRESSURE,
                Sensor.TYPE_RELATIVE_HUMIDITY, Sensor.TYPE_STEP_COUNTER};
        List<Supplier<String>> starts = Arrays.asList(
                () -> monitor.startAccelerometer(form, 1, false, 0.8, "1", "2", "3", "4", "", ""),
                () -> monitor.startGyroscope(form, 1, false, "1", "2", "3"),
                () -> monitor.startMagnetic(form, 1, false, "1", "2", "3"),
                () -> monitor.startOrientation(form, 1, false, "2", "3", "1"),
                () -> monitor.startProximity(form, 1, "1"),
                () -> monitor.startAmbientTemperature(form, 1, "1"),
                () -> monitor.startLight(form, 1, "1"),
                () -> monitor.startAtmosphericPressure(form, 1, "1"),
                () -> monitor.startRelativeHumidity(form, 1, "1"),
                () -> monitor.startPedometer(form, 1, "1"));
        for (int i = 0; i < types.length; i++) {
            // Before its sensor is added, each start answers an error ending in "sensor present!";
            // after it is added, the same call answers an empty string.
            assertTrue(starts.get(i).get().endsWith("sensor present!"));
            Sensor sensor = ShadowSensor.newInstance(types[i]);
            shadowOf(manager).addSensor(sensor);
            assertEquals("", starts.get(i).get());
            send(sensor, 1000, 1.5f, 2f, 3f);
            // Every first value is 1.5 written with three decimals; the proximity reading shows as
            // 1500.000, a factor of 1000.
            assertEquals(i == 4 ? "1500.000" : "1.500", form.variables[1]);
            // Event names count A_(1) to A_(9) for the first nine sensors, while the pedometer
            // raises A_(11).
            assertEquals("0,-2,A_(" + (i < 9 ? i + 1 : 11) + ")", form.raisedEvents.get(i));
        }
        assertEquals("3.000", form.variables[3]);
        assertEquals("1.200", form.variables[4]);
        // All ten starts asked for period 1 and registered at 1,000,000 microseconds each.
        assertEquals(Collections.nCopies(10, 1000000), SamplingSensorManager.periods);
        CDadosCarregados.sensorMonitor = monitor;
        // releaseResources reaches the monitor through CDadosCarregados.sensorMonitor and must
        // unregister every listener.
        CDadosCarregados.releaseResources();
        assertEquals(0, shadowOf(manager).getListeners().size());
    }

    @Test
    public void averagesTheReadingsOfAPeriod()
    {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(manager).addSensor(sensor);
        assertEquals("", monitor.startAccelerometer(form, 1, true, 0.8, "1", "", "", "", "", ""));
        // The first averaged reading is written and raised at once.
        send(sensor, 10000, 9f, 0f, 0f);
        assertEquals("9.000", form.variables[1]);
        send(sensor, 10300, 1f, 0f, 0f);
        send(sensor, 10600, 2f, 0f, 0f);
        // Readings 300 and 600 ms later are held without a new event.
        assertEquals(1, form.raisedEvents.size());
        send(sensor, 10900, 6f, 0f, 0f);
        // At 900 ms the mean of the held readings is written: (1 + 2 + 6) / 3 = 3.000.
        assertEquals("3.000", form.variables[1]);
        assertEquals(2, form.raisedEvents.size());
    }

    @Test
    public void reportsTheRecognizedActivity() throws Exception
    {
        CDadosCarregados.googleApi = null;
        assertEquals("", monitor.startActivityRecognition(form, 1000, "1", "2"));
        // The PendingIntent that startActivityRecognition registered is taken back and sent a
        // result, as the platform would deliver it.
        PendingIntent updates = ActivityRecognition.ActivityRecognitionApi.requests.keySet().iterator().next();
        updates.send(form, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA, new ActivityRecognitionResult(
                Arrays.asList(new DetectedActivity(3, 10), new DetectedActivity(7, 80), new DetectedActivity(2, 90)))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4", form.variables[1]);
        // The confidence reported is 80, from the entry typed 7, not the 90 of the entry typed 2.
        assertEquals("80", form.variables[2]);
        assertEquals("0,-2,A_(10)", form.raisedEvents.get(0));
        assertEquals("", monitor.stopActivityRecognition());
        // Stopping must withdraw the registered request.
        assertTrue(ActivityRecognition.ActivityRecognitionApi.requests.isEmpty());
    }
}
