package com.milerel.kclientlibv40;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/*
  A location source on one provider (CDadosCarregados.gpsListener, networkListener): the fallback
  GpsNmeaReader.waitForFix polls while no NMEA fix has come.
*/
public class GpsListener implements LocationListener
{
    LocationManager manager;
    String provider;
    Location location;

    public GpsListener(Context context, String provider)
    {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.provider = provider;
    }

    /** Forgets the last location and asks the provider for a new one. */
    public void start()
    {
        location = null;
        manager.requestSingleUpdate(provider, this, Looper.getMainLooper());
    }

    /** 1 with the location in degrees, metres, km/h, degrees and its accuracy in metres; 0 while there is none. */
    public int poll(StringHolder lat, StringHolder lon, StringHolder alt, StringHolder speed, StringHolder course, StringHolder accuracy)
    {
        Location fix = location;
        if (fix == null) {
            return 0;
        }
        lat.value = CUtil.DoubleToString(fix.getLatitude(), 12, 10);
        lon.value = CUtil.DoubleToString(fix.getLongitude(), 12, 10);
        alt.value = CUtil.DoubleToString(fix.getAltitude(), 12, 1);
        speed.value = CUtil.DoubleToString(fix.getSpeed() * 3.6d, 12, 0);
        course.value = CUtil.DoubleToString(fix.getBearing(), 12, 1);
        accuracy.value = CUtil.DoubleToString(fix.getAccuracy(), 12, 0);
        return 1;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        this.location = location;
    }
}
