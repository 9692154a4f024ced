/*
 * Keeps a foreground service running that turns GPS fixes into JSON records on disk. Each start
 * command posts the ongoing notification, then registers the one listener with interval and
 * distance read through DLEAndroidTools. Each fix becomes its own timestamped .dta file under
 * filesDir/dtaout, the same directory and naming that the web bridge's sendBatchData writes to.
 * onDestroy unregisters the listener.
 */
package at.telvovik.dleandroidclient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONObject;

public class DLELocationRecorderService extends Service {
    private static final String TAG = DLELocationRecorderService.class.getName();
    /**
     * Fetched on the first start command and kept, so onDestroy can remove the listener; it stays
     * null if the service is destroyed before any start.
     */
    private LocationManager locationManager = null;
    /**
     * The same listener instance is passed on every start command, so the location manager
     * replaces its earlier request instead of adding a second listener.
     */
    private final LocationListener locationListener = new LocationListener(LocationManager.GPS_PROVIDER);
    private final Random random = new Random();

    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.e(TAG, "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // Posted before the location request, so the service is in the foreground even when that
        // request throws.
        startForegroundNotification();
        if (locationManager == null) {
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }

        try {
            // Interval and distance are read on every start command, so changed settings take
            // effect the next time the service is started.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, DLEAndroidTools.getLocationInterval(this), DLEAndroidTools.getLocationDistance(this), locationListener);
        }
        catch (SecurityException ex) {
            Log.w(TAG, "fail to request location update, no permission", ex);
        }
        catch (IllegalArgumentException ex) {
            Log.w(TAG, "location provider does not exist", ex);
        }

        // Asks the system to recreate the service after it is killed; this method then runs again
        // and does not read the intent, which may be null.
        return START_STICKY;
    }

    @Override
    public void onCreate()
    {
        Log.e(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
        if (locationManager != null) {
            try {
                // Guarded so that a failure to unregister is logged and does not escape onDestroy.
                locationManager.removeUpdates(locationListener);
            } catch (Exception ex) {
                Log.w(TAG, "failed to remove location listener", ex);
            }
        }
    }

    /**
     * Runs the service in the foreground with an ongoing notification. On Android O and later a
     * notification channel is created first.
     */
    private void startForegroundNotification() {
        Context context = getApplicationContext();
        // Same channel id and name as sendNotification in the web bridge, so both share one
        // channel; creating an existing channel again is harmless.
        String channelId = "vfdriver";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "VFDriver";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelName);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setContentTitle("Driver App")
                .setTicker("Driver App")
                .setSmallIcon(R.drawable.zxinglib_icon)
                .setOngoing(true).build();

        // A fixed id means repeated start commands update one notification instead of stacking
        // them.
        startForeground(75231, notification);
    }

    private class LocationListener implements android.location.LocationListener
    {
        public LocationListener(String provider)
        {
            Log.e(TAG, "LocationListener " + provider);
        }

        @Override
        public void onLocationChanged(Location location)
        {
            Log.e(TAG, "onLocationChanged: " + location);

            JSONObject object = new JSONObject();
            try {
                DateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                TimeZone tz = TimeZone.getDefault();
                Date date = new Date();

                // Build object
                object.put("state","VFDRIVER.location");
                // Local wall-clock time with no zone; offsetUTC lets a reader recover UTC.
                object.put("timestamp", dateFormatLocal.format(date));
                // Milliseconds to hours, including daylight saving at that instant; for example,
                // 7200000 / 1000 / 60 / 60 = 2.0 for UTC+2.
                object.put("offsetUTC", tz.getOffset(date.getTime()) / 1000.0 / 60 / 60);
                object.put("locale", Locale.getDefault().toString());
                // Preferences are read at each fix with an empty default, so a missing value is
                // stored as "" and is never absent.
                object.put("client",DLEAndroidTools.getPreference(DLELocationRecorderService.this, "VFDRIVER:Client", ""));
                object.put("device",DLEAndroidTools.getPreference(DLELocationRecorderService.this, "VFDRIVER:DeviceID", ""));
                object.put("token",DLEAndroidTools.getPreference(DLELocationRecorderService.this, "VFDRIVER:UserToken", ""));
                object.put("latitude",location.getLatitude());
                object.put("longitude",location.getLongitude());
                object.put("altitude",location.getAltitude());
                object.put("accuracy",location.getAccuracy());
                object.put("bearing",location.getBearing());
                object.put("speed",location.getSpeed());

                // Create output dir
                File dtaoutDir = new File(DLELocationRecorderService.this.getFilesDir() + "/dtaout");
                if(!dtaoutDir.exists())
                {
                    if(!dtaoutDir.mkdirs())
                    {
                        Log.e(TAG, "Can't create directory " + dtaoutDir.getAbsolutePath());
                    }
                }

                // Log to file
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
                String timestamp = format.format(new Date());

                File file = new File(dtaoutDir, timestamp + ".dta");
                DLEAndroidTools.writeTextFile(file, object.toString());
            } catch (Exception ex) {
                Log.e(TAG, "Can't record location", ex);
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Log.e(TAG, "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Log.e(TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            Log.e(TAG, "onStatusChanged: " + provider);
        }
    }
}
