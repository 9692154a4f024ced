/*
 * Static helpers shared by the activities, the service and the worker: string settings, dialogs,
 * connectivity and location lookups, small file I/O, query-string building, and starting or
 * stopping the background location and sync services. Settings live in two stores. String values
 * go to the private file named by PREFERENCE_FILE_NAME through getPreference and setPreference.
 * The sync interval and the location interval and distance go to the default shared preferences.
 * stopSyncDataService relies on building the same PendingIntent that the sync service's alarm
 * uses.
 */
package at.telvovik.dleandroidclient;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DLEAndroidTools {

    public static final String PREFERENCE_FILE_NAME = "DLEAndroidClient";
    /**
     * Held statically for the life of the process; null until setMainActivity is called.
     */
    private static Class MainActivityClass = null;


    public interface PasswordResultListener {
        void passwordResult(boolean result);
    }

    /**
     * Reads from the private named file and returns defaultValue when the key is absent.
     */
    public static String getPreference(Context context, String preferenceName, String defaultValue) {

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        return preferences.getString(preferenceName, defaultValue);
    }

    public static void setPreference(Context context, String preferenceName, String newValue) {

        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).edit();
        // commit writes to storage before returning, unlike apply, which the typed setters below
        // use.
        editor.putString(preferenceName, newValue).commit();
    }


    public static void restartActivity(final Activity activity) {
        // Posting to the main looper runs recreate on the UI thread even when the caller is on
        // another thread, and only after the current message has finished.
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                activity.recreate();
            }
        });
    }


    /**
     * With okClicked, the dialog offers OK, which runs that listener, plus a Setup button that
     * opens the settings screen. Without it, OK only dismisses. The dialog cannot be cancelled by
     * Back or by tapping outside, so one of the buttons must be pressed.
     */
    public static void popupMessage(final Activity activity, String title, String msg,  final DialogInterface.OnClickListener okClicked ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        if (okClicked != null){
            builder.setPositiveButton(R.string.dleandroidclient_label_ok, okClicked);
            builder.setNeutralButton(R.string.dleandroidclient_label_setup, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    Intent settings = new Intent(activity, DLEAndroidSettingsActivity.class);

                    activity.startActivity(settings);
                }
            });
        } else {
            builder.setPositiveButton(R.string.dleandroidclient_label_ok, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, reported as false; so does a network that exists but is
        // not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    protected static String readTextFile(File file) throws IOException {
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
            // The buffer is sized from the file length, and the bytes are decoded with the
            // platform default charset.
            byte[] buf = new byte[(int)file.length()];
            bis.read(buf);
            return new String(buf);
        }
    }

    public static void writeTextFile(File file, String content) throws IOException {
        // PrintWriter(File) creates or truncates the file, so content replaces whatever was there.
        PrintWriter pw = new PrintWriter(file);
        pw.write(content);
        pw.close();
    }

    public static Location getLastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are queried, and providers with no cached fix are skipped.
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            // keep the most accurate location
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                // getAccuracy is a radius in metres, so a 10 m fix replaces a 50 m one.
                bestLocation = l;
            }
        }
        // null when no enabled provider has a cached fix.
        return bestLocation;
    }

    /**
     * Builds a URL-encoded key=value string from every key, in the JSONObject's iteration order;
     * for example, {"a":"x y","b":"1"} gives "a=x+y&b=1". An empty object gives an empty string.
     */
    public static String getQuery(JSONObject params) throws JSONException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> it = params.keys();
        while (it.hasNext()){
            String key = it.next();

            // The separator goes before every key except the first.
            if (first)
                first = false;
            else
                result.append("&");

            try {
                result.append(URLEncoder.encode(key, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(params.getString(key), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support.
                throw new RuntimeException("Can't build query string",e);
            }
        }

        return result.toString();
    }

    /**
     * Shows a masked text field and reports through resultListener whether the typed text exactly
     * equals passwordCheck. The dialog is not cancelable, so the result comes from either OK or
     * Cancel. Cancel reports false, and so does a null passwordCheck.
     */
    public static void promptPassword(final Context context, String title, String text, final String passwordCheck, final PasswordResultListener resultListener){
        final EditText input = new EditText(context);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        new AlertDialog.Builder(context).setTitle(title).setMessage(text).setView(input).setCancelable(false)
                .setPositiveButton(R.string.dleandroidclient_label_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString();
                        if (value != null && passwordCheck != null) {
                            resultListener.passwordResult(value.equals(passwordCheck));
                        } else {
                            resultListener.passwordResult(false);
                        }

                    }
                })
                .setNegativeButton(R.string.dleandroidclient_label_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        resultListener.passwordResult(false);
                    }
                }).show();
    }


    public static void setSyncEveryMinutes(Context context, int syncEveryMinutes ) {
        // Stored as an int in the default shared preferences, not in the named file used by
        // getPreference.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(DLEDataSyncIntentService.DLE_ANDROIDCLIENT_SYNC_DATA_INTERVAL_PROPERTY,syncEveryMinutes);
        editor.apply();
    }

    public static int getSyncEveryMinutes( Context context ){
        // Returns -1 when never set. DLEDataSyncIntentService multiplies the value by 60000 to get
        // the alarm delay in milliseconds.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(DLEDataSyncIntentService.DLE_ANDROIDCLIENT_SYNC_DATA_INTERVAL_PROPERTY,-1);
    }

    public static void setLocationInterval(Context context,long interval){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(DLEAndroidSettingsActivity.SETTINGS_LOCATION_INTERVAL_PROPERTY,interval);
        editor.apply();
    }

    public static long getLocationInterval(Context context){
        // Returns -1 when never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(DLEAndroidSettingsActivity.SETTINGS_LOCATION_INTERVAL_PROPERTY,-1);
    }

    public static void setLocationDistance(Context context,float distance){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat(DLEAndroidSettingsActivity.SETTINGS_LOCATION_DISTANCE_PROPERTY,distance);
        editor.apply();
    }

    public static float getLocationDistance(Context context){
        // Returns 50 when never set.
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(DLEAndroidSettingsActivity.SETTINGS_LOCATION_DISTANCE_PROPERTY,50);
    }

    public static void startRecordLocationService( Context context ){
        Intent serviceIntent = new Intent(context, DLELocationRecorderService.class);
        // From Android O on, this start must use startForegroundService, and the service then has
        // to call startForeground within a few seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    public static void stopRecordLocationService(Context context){
        context.stopService( new Intent(context,DLELocationRecorderService.class));
    }

    public static void startSyncDataService( Context context ){
        // Only arms the first alarm; the service does its work when the alarm fires.
        DLEDataSyncIntentService.startService(context);
    }

    public static void stopSyncDataService(Context context ){
        // Uses the same component, request code 0 and flags as
        // DLEDataSyncIntentService.rescheduleAlarm, so cancel matches and removes that alarm. Work
        // already queued with WorkManager is left in place.
        PendingIntent pi = PendingIntent.getService(context,0,new Intent(context,DLEDataSyncIntentService.class),0);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    public static String getLanguage( Context context ){
        // The language is stored on the first call, so later calls return it even if the device
        // locale changes.
        String language = DLEAndroidTools.getPreference(context,"VFDRIVER:Language","NOTSET");
        if (language.equals("NOTSET")){
            language = Locale.getDefault().getLanguage();
            // Only en and de are kept. Any other locale, e.g. fr, is stored and returned as en.
            switch(language){
                case "en":
                case "de":
                    DLEAndroidTools.setPreference(context,"VFDRIVER:Language",language);
                    break;
                default:
                    language = "en";
                    DLEAndroidTools.setPreference(context,"VFDRIVER:Language",language);
                    break;
            }
        }
        return language;
    }

    public static void setMainActivity(Class clz){
        MainActivityClass = clz;
    }

    public static Class getMainActivityClass() {
        return MainActivityClass;
    }
}
