/*
 * Starts and stops Android hardware sensors and Google activity recognition, writes each new
 * reading into named target fields of a form, then fires that form's action for the sensor. Every
 * start method stops the same sensor first, stores its targets, obtains one shared SensorManager
 * on first use, registers this object as listener, and returns an empty string on success or a
 * message on failure. All sensor events arrive in onSensorChanged, which tells sensors apart by
 * comparing event.sensor with the stored Sensor fields, so a stop method that nulls its field also
 * cuts off that branch. Accelerometer, gyroscope, magnetic and orientation readings can be
 * throttled to one per period, and the first two can also be averaged over it. Activity results
 * come through a broadcast receiver instead of the sensor listener.
 */
package com.milerel.kclientlibv40;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * One instance holds the state of every sensor at once; all of them share this single listener, so
 * the per-sensor fields below are told apart only through the Sensor references they keep.
 */
public class SensorMonitor implements SensorEventListener {
  
  /**
   * UNDEFINED comes first, so each sensor's ordinal equals its id in sensorTypeOf.
   */
  public static enum SensorType {
    UNDEFINED, Accelerometer, Gyroscope, Magnetic, Orientation, Proximity, AmbientTemperature, Light,
    AtmosphericPressure, RelativeHumidity, Activity, Pedometer
  }
  
  /**
   * Ids 1 to 11 follow the enum order, so sensorTypeOf(7) is Light; any other id, including 0 or a
   * negative one, gives UNDEFINED. The same numbers appear in the form keys used below, from A_(1)
   * for the accelerometer to A_(11) for the pedometer.
   */
  public static SensorType sensorTypeOf (int typeId) {
    if (typeId == 1) return SensorType.Accelerometer; 
    if (typeId == 2) return SensorType.Gyroscope;
    if (typeId == 3) return SensorType.Magnetic;
    if (typeId == 4) return SensorType.Orientation;
    if (typeId == 5) return SensorType.Proximity;
    if (typeId == 6) return SensorType.AmbientTemperature;
    if (typeId == 7) return SensorType.Light;
    if (typeId == 8) return SensorType.AtmosphericPressure;
    if (typeId == 9) return SensorType.RelativeHumidity;
    if (typeId == 10) return SensorType.Activity;
    if (typeId == 11) return SensorType.Pedometer;
    return SensorType.UNDEFINED;
  }

  /**
   * Fetched by whichever start method runs first and reused by all of them; every stop method
   * returns quietly while it is still null.
   */
  private SensorManager sensorManager = null;
  
  /**
   * Non-null only between a successful startAccelerometer and stopAccelerometer; onSensorChanged
   * matches events against this reference.
   */
  private Sensor accelSensor = null;
  /**
   * The start method overwrites this default with periodSeconds times 1000 before registering.
   */
  private int accelPeriodMs = 3;
  private String accelXTarget = null;
  private String accelYTarget = null;
  private String accelZTarget = null;
  private String accelDxTarget = null;
  private String accelDyTarget = null;
  private String accelDzTarget = null;
  /**
   * Per-axis low-pass state, recreated as zeros by each start, so the first filtered value after a
   * start is only (1 - alpha) times the reading.
   */
  private double accelFiltered[] = null;
  /**
   * Weight kept from the previous filtered value; the remaining 1 - alpha comes from the new
   * reading.
   */
  private double filterAlpha = 0.8;
  private boolean accelAveraging = false;
  /**
   * -1 means no event has been seen since start; otherwise it holds the previous event time in
   * milliseconds, used as the estimated gap to the next event.
   */
  private long accelLastStamp;
  /**
   * Time in milliseconds of the last event passed on while throttling; start resets it to 0 so the
   * first event normally goes through.
   */
  private long accelLastSent = 0;
  private double accelSumX = 0;
  private double accelSumY = 0;
  private double accelSumZ = 0;
  private double accelSumDx = 0;
  private double accelSumDy = 0;
  private double accelSumDz = 0;
  /**
   * Number of samples in the running sums; 0 means the next sample restarts the sums instead of
   * adding to them.
   */
  private double accelSampleCount = 0;
  
  private Sensor gyroSensor = null;
  private int gyroPeriodMs = 3;
  private String gyroXTarget = null;
  private String gyroYTarget = null;
  private String gyroZTarget = null;
  private boolean gyroAveraging = false;
  private long gyroLastStamp;
  private long gyroLastSent = 0;
  private double gyroSumX = 0;
  private double gyroSumY = 0;
  private double gyroSumZ = 0;
  private double gyroSampleCount = 0;
  
  private Sensor magSensor = null;
  private int magPeriodMs = 3;
  private String magXTarget = null;
  private String magYTarget = null;
  private String magZTarget = null;
  /**
   * For this sensor the flag only turns on throttling in onSensorChanged; no sums are kept, so
   * each send carries the current event's values.
   */
  private boolean magAveraging = false;
  private long magLastStamp;
  private long magLastSent = 0;
  
  private Sensor orientSensor = null;
  private int orientPeriodMs = 3;
  private String orientPitchTarget = null;
  private String orientRollTarget = null;
  private String orientAzimuthTarget = null;
  /**
   * As with the magnetic sensor, this flag only throttles; no values are averaged.
   */
  private boolean orientAveraging = false;
  private long orientLastStamp;
  private long orientLastSent = 0;
  
  private Sensor proximitySensor = null;
  private int proximityPeriodMs = 3;
  private String proximityTarget = null;
  
  private Sensor ambientTempSensor = null;
  private int ambientTempPeriodMs = 3;
  private String ambientTempTarget = null;
  
  private Sensor lightSensor = null;
  private int lightPeriodMs = 3;
  private String lightTarget = null;
  
  private Sensor pressureSensor = null;
  private int pressurePeriodMs = 3;
  private String pressureTarget = null;
  
  private Sensor humiditySensor = null;
  private int humidityPeriodMs = 3;
  private String humidityTarget = null;
  
  private Sensor reservedSensor = null;
  /**
   * Handed to requestActivityUpdates as the detection interval; each start replaces the default.
   */
  private int activityIntervalMs = 1000;
  private String activityTypeTarget = null;
  private String activityConfidenceTarget = null;
  /**
   * Lets stopActivityRecognition unregister the receiver only when it is actually registered.
   */
  private boolean activityReceiverRegistered = false;
  /**
   * Set by startActivityRecognition and passed again by stopActivityRecognition to remove the same
   * update request; null when none is active.
   */
  PendingIntent activityPendingIntent = null;
  /**
   * Handles the broadcasts the pending intent triggers, picks the most likely activity and writes
   * its code and confidence to the form registered under A_(10).
   */
  private final BroadcastReceiver activityReceiver = 
      new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            CMyFormDlg dlg = CMyFormDlg.getFormFor("A_(10)");
            // Get the list of detected activities
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            // These defaults survive when no entry qualifies, leaving type 0 and confidence -1.
            int activityType = 0;
            int confidence = -1;
            for (DetectedActivity activity : result.getProbableActivities()) {
              // Keeps the entry with the highest confidence while skipping type 2; the strict
              // greater-than means the earliest of equally confident entries wins, so confidences
              // 40 and 40 keep the first.
              if (activity.getConfidence() > confidence && activity.getType() != 2) {
                confidence = activity.getConfidence();
                activityType = activity.getType();
              }
            }
            // With no registered form the result is dropped.
            if (dlg != null) {
              // Translates the library type into the form's own code; types not listed end as "0",
              // while the no-match default of 0 ends as "6".
              String type = "0";
              if (activityType == 0) type = "6";
              else if (activityType == 1) type = "7";
              else if (activityType == 8) type = "5";
              else if (activityType == 3) type = "1";
              else if (activityType == 5) type = "3";
              else if (activityType == 4) type = "0";
              else if (activityType == 7) type = "4";
              // Both targets are written before the action runs, so the action sees the type and
              // confidence of the same result.
              dlg.SetTarget(activityTypeTarget, type, true, false, null);
              dlg.SetTarget(activityConfidenceTarget, CUtil.intToString(confidence), true, false, null);
              // new Handler() uses the looper of the thread running onReceive, and the dispatch
              // runs the form's action for source A_(10) on its current screen.
              new ActionDispatcher(new Handler(), dlg).dispatch(dlg.currentScreen, -2, "A_(10)");
            }
          }
      };
  
  private Sensor pedometerSensor = null;
  private int pedometerPeriodMs = 3;
  private String pedometerTarget = null;
  
  /**
   * The six targets receive raw x, y and z and their differences from the low-pass filter; with
   * averaging on, means since the last send are written once per period instead of on every event.
   * Returns an empty string on success, a message when the manager or sensor is missing, or the
   * exception text.
   */
  public String startAccelerometer (Context context, int periodSeconds, boolean averaging, double alpha, String xTarget,
      String yTarget, String zTarget, String dxTarget, String dyTarget, String dzTarget) {
    // Stopping first avoids a second registration of the same sensor when start is called again.
    stopAccelerometer();
    // Targets and alpha are stored before the try block, so they change even when the start then
    // fails.
    accelXTarget = xTarget;
    accelYTarget = yTarget;
    accelZTarget = zTarget;
    accelDxTarget = dxTarget;
    accelDyTarget = dyTarget;
    accelDzTarget = dzTarget;
    filterAlpha = alpha;
    try {
      if (sensorManager == null) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      }
      if (sensorManager == null) return "Unable to access sensor manager!";
      accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); 
      // On this early return accelSensor stays null, so no event can match the accelerometer
      // branch.
      if (accelSensor == null) return "Unable to access accelerometer sensor or no accelerometer sensor present!";
      // The period goes to registerListener as the sampling period, in microseconds, and is also
      // the throttle length in milliseconds. periodSeconds above 2147 overflows int.
      accelPeriodMs = periodSeconds * 1000;
      accelAveraging = averaging;
      // Throttle, averaging and filter state are reset so nothing from a previous run leaks into
      // the first period.
      accelLastSent = 0;
      accelLastStamp = -1;
      accelSampleCount = 0;
      accelFiltered = new double[3];
      accelFiltered[0] = 0;
      accelFiltered[1] = 0;
      accelFiltered[2] = 0;
      // For periodSeconds 2, accelPeriodMs is 2000 and the sampling period passed here is
      // 2,000,000.
      sensorManager.registerListener(this, accelSensor, accelPeriodMs * 1000);
      return "";
    } catch (Exception e) {
      return CUtil.exceptionToString(e);
    }
  }
  
  /**
   * Unregisters only this sensor from the shared listener and clears its reference; calling it for
   * a sensor never started, or twice, just returns an empty string.
   */
  public String stopAccelerometer () {
    try {
      if (sensorManager == null) return "";
      if (accelSensor == null) return "";
      sensorManager.unregisterListener(this, accelSensor);
      accelSensor = null;
      return "";
    } catch (Exception e) {
      return CUtil.exceptionToString(e);
    }
  }
  
  /**
   * Same sequence as startAccelerometer without the filter: stop, store targets, get the
   * gyroscope, reset throttle and sums, register.
   */
  public String startGyroscope (Context context, int periodSeconds, boolean averaging, String xTarget,
      String yTarget, String zTarget) {
    stopGyroscope();
    gyroXTarget = xTarget;
    gyroYTarget = yTarget;
    gyroZTarget = zTarget;
    try {
      if (sensorManager == null) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      }
      if (sensorManager == null) return "Unable to access sensor manager!";
      gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE); 
      if (gyroSensor == null) return "Unable to access gyroscope sensor or no gyroscope sensor present!";
      gyroPeriodMs = periodSeconds * 1000;
      gyroAveraging = averaging;
      gyroLastSent = 0;
      gyroLastStamp = -1;
      gyroSampleCount = 0;
      sensorManager.registerListener(this, gyroSensor, gyroPeriodMs * 1000);
      return "";
    } catch (Exception e) {
      return CUtil.exceptionToString(e);
    }
  }
  
  public String stopGyroscope () {
    try {
      if (sensorManager == null) return "";
      if (gyroSensor == null) return "";
      sensorManager.unregisterListener(this, gyroSensor);
      gyroSensor = null;
      return "";
    } catch (Exception e) {
      return CUtil.exceptionToString(e);
    }
  }
  
  /**
   * Same sequence for the magnetic field sensor, minus the sums.
   */
  public String startMagnetic (Context context, int periodSeconds, boolean averaging, String xTarget,
      String yTarget, String zTarget) {
    stopMagnetic();
    magXTarget = xTarget;
    magYTarget = yTarget;
    magZTarget = zTarget;
    try {
      if (sensorManager == null) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      }
      if (sensorManager == null) return "Unable to access sensor manager!";
      magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD); 
      if (magSensor == null) return "Unable to access magnetic field sensor or no magnetic field sensor present!";
      magPeriodMs = periodSeconds * 1000;
      magAveraging = averaging;
      magLastSent = 0;
      magLastStamp = -1;
      sensorManager.registerListener(this, magSensor, magPeriodMs * 1000);
      return "";
    } catch (Exception e) {
      return CUtil.exceptionToString(e);
    }
  }
  
  public String stopMagnetic () {
    try {
      if (sensorManager == null) return "";
      if (magSensor == null) return "";
      sensorManager.unregisterListener(this, magSensor);
      magSensor = null;
      return "";
    } catch (Exception e) {
      return CUtil.exceptionToString(e);
    }
  }
  
  public String startOrientation (Context context, int periodSeconds, boolean averaging, String pitchTarget,
      String rollTarget, String azimuthTarget) {
    stopOrientation();
    orientPitchTarget = pitchTarget;
    orientRollTarget = rollTarget;
    orientAzimuthTarget = azimuthTarget;
    try {
      if (sensorManager == null) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      }
      if (sensorManager == null) return "Unable to access sensor manager!";
      orientSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION); 
      if (orientSensor == null) return "Unable to access orientation field sensor or no orientation field sensor present!";
      orientPeriodMs = periodSeconds * 1000;
      orientAveraging = averaging;
      orientLastSent = 0;
      orientLastStamp = -1;
      sensorManager.registerListener(this, orientSensor, orientPeriodMs * 1000);
      return "";
    } catch (Exception e) {
      return CUtil.exceptionToString(e);
    }
  }
  
  public String stopOrientation () {
    try {
      if (sensorManager == null) return "";
      if (orientSensor == null) return "";
      sensorManager.unregisterListener(this, orientSensor);
      orientSensor = null;
      return "";
    } catch (Exception e) {
      return CUtil.exceptionToString(e);
    }
  }
  
  /**
   * Proximity, ambient temperature, light, pressure, humidity and pedometer share this simpler
   * form: one target and no throttling, so each delivered event is written and dispatched.
   */
  public String startProximity (Context context, int periodSeconds, String target) {
    stopProximity();
    proximityTarget = target;
    try {
      if (sensorManager == null) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      }
      if (sensorManager == null) return "Unable to access sensor manager!";
      proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY); 
      if (proximitySensor == null) return "Unable to access proximity sensor or no proximity sensor present!";
      proximityPeriodMs = periodSeconds * 1000;
      sensorManager.registerListener(this, proximitySensor, proximityPeriodMs * 1000);
      return "";
    } catch (Exception e) {
      return CUtil.exceptionToString(e);
    }
  }
  
  public String stopProximity () {
    try {
      if (sensorManager == null) return "";
      if (proximitySensor == null) return "";
      sensorManager.unregisterListener(this, proximitySensor);
      proximitySensor = null;
      return "";
    } catch (Exception e) {
      return CUtil.exceptionToString(e);
    }
  }
  
  public String startAmbientTemperature (Context context, int periodSeconds, String target) {
    stopAmbientTemperature();
    ambientTempTarget = target;
    try {
      if (sensorManager == null) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      }
      if (sensorManager == null) return "Unable to access sensor manager!";
      ambientTempSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE); 
      if (ambientTempSensor == null) return "Unable to access ambient temperature sensor or no ambient temperature sensor present!";
      ambientTempPeriodMs = periodSeconds * 1000;
      sensorManager.registerListener(this, ambientTempSensor, ambientTempPeriodMs * 1000);
      return "";
    } catch (Exception e) {
      return CUtil.exceptionToString(e);
    }
  }
  
  public String stopAmbientTemperature () {
    try {
      if (sensorManager == null) return "";
      if (ambientTempSensor == null) return "";
      sensorManager.unregisterListener(this, ambientTempSensor);
      ambientTempSensor = null;
      return "";
    } catch (Exception e) {
      return CUtil.exceptionToString(e);
    }
  }
  
  public String startLight (Context context, int periodSeconds, String target) {
    stopLight();
    lightTarget = target;
    try {
      if (sensorManager == null) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      }
      if (sensorManager == null) return "Unable to access sensor manager!";
      lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT); 
      if (lightSensor == null) return "Unable to access light sensor or no light sensor present!";
      lightPeriodMs = periodSeconds * 1000;
      sensorManager.registerListener(this, lightSensor, lightPeriodMs * 1000);
      return "";
    } catch (Exception e) {
      return CUtil.exceptionToString(e);
    }
  }
  
  public String stopLight () {
    try {
      if (sensorManager == null) return "";
      if (lightSensor == null) return "";
      sensorManager.unregisterListener(this, lightSensor);
      lightSensor = null;
      return "";
    } catch (Exception e) {
      return CUtil.exceptionToString(e);
    }
  }
  
  public String startAtmosphericPressure (Context context, int periodSeconds, String target) {
    stopAtmosphericPressure();
    pressureTarget = target;
    try {
      if (sensorManager == null) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      }
      if (sensorManager == null) return "Unable to access sensor manager!";
      pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE); 
      if (pressureSensor == null) return "Unable to access atmospheric pressure sensor or no atmospheric pressure sensor present!";
      pressurePeriodMs = periodSeconds * 1000;
      sensorManager.registerListener(this, pressureSensor, pressurePeriodMs * 1000);
      return "";
    } catch (Exception e) {
      return CUtil.exceptionToString(e);
    }
  }
  
  public String stopAtmosphericPressure () {
    try {
      if (sensorManager == null) return "";
      if (pressureSensor == null) return "";
      sensorManager.unregisterListener(this, pressureSensor);
      pressureSensor = null;
      return "";
    } catch (Exception e) {
      return CUtil.exceptionToString(e);
    }
  }
  
  public String startRelativeHumidity (Context context, int periodSeconds, String target) {
    stopRelativeHumidity();
    humidityTarget = target;
    try {
      if (sensorManager == null) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      }
      if (sensorManager == null) return "Unable to access sensor manager!";
      humiditySensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY); 
      if (humiditySensor == null) return "Unable to access relative humidity sensor or no relative humidity sensor present!";
      humidityPeriodMs = periodSeconds * 1000;
      sensorManager.registerListener(this, humiditySensor, humidityPeriodMs * 1000);
      return "";
    } catch (Exception e) {
      return CUtil.exceptionToString(e);
    }
  }
  
  public String stopRelativeHumidity () {
    try {
      if (sensorManager == null) return "";
      if (humiditySensor == null) return "";
      sensorManager.unregisterListener(this, humiditySensor);
      humiditySensor = null;
      return "";
    } catch (Exception e) {
      return CUtil.exceptionToString(e);
    }
  }
  
  /**
   * Connects the shared Google API client, asks it to deliver activity updates through a broadcast
   * pending intent, and registers activityReceiver for that broadcast's action.
   */
  public String startActivityRecognition (Context context, int intervalMs, String typeTarget, String confidenceTarget) {
    // Removes any earlier receiver and update request before setting up new ones.
    stopActivityRecognition();
    activityTypeTarget = typeTarget;
    activityConfidenceTarget = confidenceTarget;
    try {
      CDadosCarregados.connectGoogleApi(context);
      // connectGoogleApi is expected to fill CDadosCarregados.googleApi; a null client here ends
      // the start with a message and nothing registered.
      if (CDadosCarregados.googleApi == null) {
        return "Unable to access activity API!";
      }
      // The same package-prefixed string is used for the intent and the filter, so the receiver
      // matches the pending intent's broadcast.
      String intentActivityAction = context.getPackageName() + ".ACTIVITY_RECOGNITION";
      // Request code 13 identifies this pending intent; this same instance is later passed to
      // removeActivityUpdates.
      activityPendingIntent = PendingIntent.getBroadcast(context, 13, new Intent(intentActivityAction), 0);
      activityIntervalMs = intervalMs;
      // Updates go to the pending intent rather than a callback, so results arrive as broadcasts
      // handled by activityReceiver.
      ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(CDadosCarregados.googleApi, activityIntervalMs, activityPendingIntent);
      IntentFilter filter = new IntentFilter();
      filter.addAction(intentActivityAction);
      // Registered on the application context kept by CDadosCarregados rather than the given
      // context, and stopActivityRecognition unregisters from that same context.
      CDadosCarregados.appContext.registerReceiver(activityReceiver, filter);
      activityReceiverRegistered = true;
      return "";
    } catch (Exception e) {
      return CUtil.exceptionToString(e);
    }
  }
  
  /**
   * Works from any state: the receiver is unregistered only if the flag says so, and updates are
   * removed only while both the pending intent and the API client exist. The pending intent is
   * cleared even when the client is gone.
   */
  public String stopActivityRecognition () {
    try {
      if (activityReceiverRegistered) {
        CDadosCarregados.appContext.unregisterReceiver(activityReceiver);
        activityReceiverRegistered = false;
      }
      if (activityPendingIntent != null && CDadosCarregados.googleApi != null) {
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(CDadosCarregados.googleApi, activityPendingIntent);
      }
      activityPendingIntent = null;
      return "";
    } catch (Exception e) {
      return CUtil.exceptionToString(e);
    }
  }

  public String startPedometer (Context context, int periodSeconds, String target) {
    // Below KitKat it returns the same message as a missing sensor, before touching any state or
    // target.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      return "Unable to access pedometer sensor or no pedometer sensor present!";
    }
    stopPedometer();
    pedometerTarget = target;
    try {
      if (sensorManager == null) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      }
      if (sensorManager == null) return "Unable to access sensor manager!";
      pedometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);  //19
      if (pedometerSensor == null) return "Unable to access pedometer sensor or no pedometer sensor present!";
      pedometerPeriodMs = periodSeconds * 1000;
      sensorManager.registerListener(this, pedometerSensor, pedometerPeriodMs * 1000);
      return "";
    } catch (Exception e) {
      return CUtil.exceptionToString(e);
    }
  }
  
  public String stopPedometer () {
    try {
      if (sensorManager == null) return "";
      if (pedometerSensor == null) return "";
      sensorManager.unregisterListener(this, pedometerSensor);
      pedometerSensor = null;
      return "";
    } catch (Exception e) {
      return CUtil.exceptionToString(e);
    }
  }

  /**
   * Runs for every registered sensor; the if-chain picks the branch whose stored Sensor is the
   * event's sensor, and events of a sensor whose field a stop has nulled fall through every
   * branch.
   */
  @Override
  public final void onSensorChanged(SensorEvent event) {
    long nowMillis = event.timestamp / 1000000;    // nanoseconds to milliseconds
    // With alpha 0.8 and a steady x of 10, filtered x goes 2.0, 3.6, 4.88, so dx goes 8.0, 6.4,
    // 5.12 and decays toward 0 for constant input.
    if (event.sensor == accelSensor) {
      // Low-pass filtered values; the d* targets get the difference to them
      accelFiltered[0] = (filterAlpha * accelFiltered[0]) + ((1.0 - filterAlpha) * event.values[0]);
      accelFiltered[1] = (filterAlpha * accelFiltered[1]) + ((1.0 - filterAlpha) * event.values[1]);
      accelFiltered[2] = (filterAlpha * accelFiltered[2]) + ((1.0 - filterAlpha) * event.values[2]);
      // Filtering runs on every event, including those that averaging then holds back, so the
      // filter follows the full event stream.
      if (accelAveraging) {
        // A count of 0 means the previous period was sent or dropped, so the sums restart from
        // this sample.
        if (accelSampleCount == 0) {
          accelSumX = event.values[0];
          accelSumY = event.values[1];
          accelSumZ = event.values[2];
          accelSumDx = event.values[0] - accelFiltered[0];
          accelSumDy = event.values[1] - accelFiltered[1];
          accelSumDz = event.values[2] - accelFiltered[2];
          accelSampleCount = 1.0;
        } else {
          accelSumX += event.values[0];
          accelSumY += event.values[1];
          accelSumZ += event.values[2];
          accelSumDx += event.values[0] - accelFiltered[0];
          accelSumDy += event.values[1] - accelFiltered[1];
          accelSumDz += event.values[2] - accelFiltered[2];
          accelSampleCount += 1.0;
        }
        // The first event after start passes unless it is within half a period of accelLastSent,
        // which start reset to 0. Later events pass once the time since the last send plus the
        // last gap reaches the period, so a send comes one gap early rather than late: with period
        // 1000 ms, events 200 ms apart and a send at 10000, the event at 10800 gives 800 + 200 =
        // 1000 and is sent.
        if (accelLastStamp == -1) {
          accelLastStamp = nowMillis;
          if ((nowMillis - accelLastSent) < (accelPeriodMs / 2)) {
            return;
          }
        } else {
          long diff = nowMillis - accelLastStamp;
          accelLastStamp = nowMillis;
          if (((nowMillis - accelLastSent) + diff) < accelPeriodMs) {
            return;
          }
        }
        // Held-back events return above with their sums kept, so the next send averages everything
        // since the previous one.
        accelLastSent = nowMillis;
      }
      CMyFormDlg dlg = CMyFormDlg.getFormFor("A_(1)");
      // Without a registered form the reading is dropped and the sums restart with the next event.
      if (dlg == null) {
        accelSampleCount = 0;
        return;
      }
      if (accelAveraging) {
        // Means over the samples since the last send; the count is cleared afterwards so the next
        // event starts a fresh period.
        dlg.SetTarget(accelXTarget, CUtil.DoubleToString(accelSumX / accelSampleCount, 12, 3), true, false, null);
        dlg.SetTarget(accelYTarget, CUtil.DoubleToString(accelSumY / accelSampleCount, 12, 3), true, false, null);
        dlg.SetTarget(accelZTarget, CUtil.DoubleToString(accelSumZ / accelSampleCount, 12, 3), true, false, null);
        dlg.SetTarget(accelDxTarget, CUtil.DoubleToString(accelSumDx / accelSampleCount, 12, 3), true, false, null);
        dlg.SetTarget(accelDyTarget, CUtil.DoubleToString(accelSumDy / accelSampleCount, 12, 3), true, false, null);
        dlg.SetTarget(accelDzTarget, CUtil.DoubleToString(accelSumDz / accelSampleCount, 12, 3), true, false, null);
        accelSampleCount = 0;
      } else {
        // Without averaging every event is written and dispatched, with no throttling.
        dlg.SetTarget(accelXTarget, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
        dlg.SetTarget(accelYTarget, CUtil.DoubleToString(event.values[1], 12, 3), true, false, null);
        dlg.SetTarget(accelZTarget, CUtil.DoubleToString(event.values[2], 12, 3), true, false, null);
        dlg.SetTarget(accelDxTarget, CUtil.DoubleToString(event.values[0] - accelFiltered[0], 12, 3), true, false, null);
        dlg.SetTarget(accelDyTarget, CUtil.DoubleToString(event.values[1] - accelFiltered[1], 12, 3), true, false, null);
        dlg.SetTarget(accelDzTarget, CUtil.DoubleToString(event.values[2] - accelFiltered[2], 12, 3), true, false, null);
      }
      // Dispatches the form's action for source A_(1) on its current screen only after all six
      // targets are set.
      new ActionDispatcher(new Handler(), dlg).dispatch(dlg.currentScreen, -2, "A_(1)");
    } else if (event.sensor == gyroSensor) {
      // Same averaging and throttling as the accelerometer, without the filter and difference
      // values.
      if (gyroAveraging) {
        if (gyroSampleCount == 0) {
          gyroSumX = event.values[0];
          gyroSumY = event.values[1];
          gyroSumZ = event.values[2];
          gyroSampleCount = 1.0;
        } else {
          gyroSumX += event.values[0];
          gyroSumY += event.values[1];
          gyroSumZ += event.values[2];
          gyroSampleCount += 1.0;
        }
        if (gyroLastStamp == -1) {
          gyroLastStamp = nowMillis;
          if ((nowMillis - gyroLastSent) < (gyroPeriodMs / 2)) {
            return;
          }
        } else {
          long diff = nowMillis - gyroLastStamp;
          gyroLastStamp = nowMillis;
          if (((nowMillis - gyroLastSent) + diff) < gyroPeriodMs) {
            return;
          }
        }
        gyroLastSent = nowMillis;
      }
      CMyFormDlg dlg = CMyFormDlg.getFormFor("A_(2)");
      if (dlg == null) {
        gyroSampleCount = 0;
        return;
      }
      if (gyroAveraging) {
        dlg.SetTarget(gyroXTarget, CUtil.DoubleToString(gyroSumX / gyroSampleCount, 12, 3), true, false, null);
        dlg.SetTarget(gyroYTarget, CUtil.DoubleToString(gyroSumY / gyroSampleCount, 12, 3), true, false, null);
        dlg.SetTarget(gyroZTarget, CUtil.DoubleToString(gyroSumZ / gyroSampleCount, 12, 3), true, false, null);
        gyroSampleCount = 0;
      } else {
        dlg.SetTarget(gyroXTarget, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
        dlg.SetTarget(gyroYTarget, CUtil.DoubleToString(event.values[1], 12, 3), true, false, null);
        dlg.SetTarget(gyroZTarget, CUtil.DoubleToString(event.values[2], 12, 3), true, false, null);
      }
      new ActionDispatcher(new Handler(), dlg).dispatch(dlg.currentScreen, -2, "A_(2)");
    } else if (event.sensor == magSensor) {
      if (magAveraging) {
        if (magLastStamp == -1) {
          magLastStamp = nowMillis;
          if ((nowMillis - magLastSent) < (magPeriodMs / 2)) {
            return;
          }
        } else {
          long diff = nowMillis - magLastStamp;
          magLastStamp = nowMillis;
          if (((nowMillis - magLastSent) + diff) < magPeriodMs) {
            return;
          }
        }
        magLastSent = nowMillis;
      }
      CMyFormDlg dlg = CMyFormDlg.getFormFor("A_(3)");
      if (dlg == null) {
        return;
      }
      dlg.SetTarget(magXTarget, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
      dlg.SetTarget(magYTarget, CUtil.DoubleToString(event.values[1], 12, 3), true, false, null);
      dlg.SetTarget(magZTarget, CUtil.DoubleToString(event.values[2], 12, 3), true, false, null);
      new ActionDispatcher(new Handler(), dlg).dispatch(dlg.currentScreen, -2, "A_(3)");
    } else if (event.sensor == orientSensor) {
      if (orientAveraging) {
        if (orientLastStamp == -1) {
          orientLastStamp = nowMillis;
          if ((nowMillis - orientLastSent) < (orientPeriodMs / 2)) {
            return;
          }
        } else {
          long diff = nowMillis - orientLastStamp;
          orientLastStamp = nowMillis;
          if (((nowMillis - orientLastSent) + diff) < orientPeriodMs) {
            return;
          }
        }
        orientLastSent = nowMillis;
      }
      CMyFormDlg dlg = CMyFormDlg.getFormFor("A_(4)");
      if (dlg == null) {
        return;
      }
      
      // The orientation event holds azimuth in values[0], pitch in values[1] and roll in
      // values[2], hence the reordering onto the targets.
      dlg.SetTarget(orientPitchTarget, CUtil.DoubleToString(event.values[1], 12, 3), true, false, null);
      dlg.SetTarget(orientRollTarget, CUtil.DoubleToString(event.values[2], 12, 3), true, false, null);
      dlg.SetTarget(orientAzimuthTarget, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
      new ActionDispatcher(new Handler(), dlg).dispatch(dlg.currentScreen, -2, "A_(4)");
    } else if (event.sensor == proximitySensor) {
      CMyFormDlg dlg = CMyFormDlg.getFormFor("A_(5)");
      if (dlg == null) {
        return;
      }
      // The reading is scaled by 1000 before conversion, so a value of 5.0 is written as 5000.
      dlg.SetTarget(proximityTarget, CUtil.DoubleToString(event.values[0] * 1000.0, 12, 3), true, false, null);
      new ActionDispatcher(new Handler(), dlg).dispatch(dlg.currentScreen, -2, "A_(5)");
    } else if (event.sensor == ambientTempSensor) {
      CMyFormDlg dlg = CMyFormDlg.getFormFor("A_(6)");
      if (dlg == null) {
        return;
      }
      dlg.SetTarget(ambientTempTarget, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
      new ActionDispatcher(new Handler(), dlg).dispatch(dlg.currentScreen, -2, "A_(6)");
    } else if (event.sensor == lightSensor) {
      CMyFormDlg dlg = CMyFormDlg.getFormFor("A_(7)");
      if (dlg == null) {
        return;
      }
      dlg.SetTarget(lightTarget, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
      new ActionDispatcher(new Handler(), dlg).dispatch(dlg.currentScreen, -2, "A_(7)");
    } else if (event.sensor == pressureSensor) {
      CMyFormDlg dlg = CMyFormDlg.getFormFor("A_(8)");
      if (dlg == null) {
        return;
      }
      dlg.SetTarget(pressureTarget, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
      new ActionDispatcher(new Handler(), dlg).dispatch(dlg.currentScreen, -2, "A_(8)");
    } else if (event.sensor == humiditySensor) {
      CMyFormDlg dlg = CMyFormDlg.getFormFor("A_(9)");
      if (dlg == null) {
        return;
      }
      dlg.SetTarget(humidityTarget, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
      new ActionDispatcher(new Handler(), dlg).dispatch(dlg.currentScreen, -2, "A_(9)");
    } else if (event.sensor == pedometerSensor) {
      CMyFormDlg dlg = CMyFormDlg.getFormFor("A_(11)");
      if (dlg == null) {
        return;
      }
      // The step counter delivers its count as a float in values[0], written like the other
      // single-value readings.
      dlg.SetTarget(pedometerTarget, CUtil.DoubleToString(event.values[0], 12, 3), true, false, null);
      new ActionDispatcher(new Handler(), dlg).dispatch(dlg.currentScreen, -2, "A_(11)");
    }
  }
  
  /**
   * Accuracy changes are ignored; readings are passed on whatever their accuracy.
   */
  @Override
  public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    // Nothing to do here
  }
}
