/*
 * Drives periodic data sync through an alarm that restarts this service. startService arms the
 * first alarm. Each time the alarm fires, onHandleIntent either just re-arms it when offline, or
 * queues a DLEDataSyncWorker run and then re-arms it. The alarm's PendingIntent is built the same
 * way every time, so cancelling before setting leaves one alarm pending. The property constants
 * name fields of the JSON stored under SyncProperties; sendData reads them to upload one file and
 * deletes the file after an HTTP 200.
 */
package at.telvovik.dleandroidclient;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DLEDataSyncIntentService extends IntentService {

    private static final String TAG = DLEDataSyncIntentService.class.getName();

    /**
     * Subdirectory of the app's files directory; it has the same value as in DLEDataSyncWorker.
     */
    public static final String DTAOUT = "/dtaout";

    public static final String DLE_ANDROIDCLIENT_SYNC_DATA_PROPERTY_NAME = "SyncProperties";

    public static final String DLE_ANDROIDCLIENT_SYNC_DATA_URL_PROPERTY = "url";
    public static final String DLE_ANDROIDCLIENT_SYNC_DATA_PARAMS_PROPERTY = "params";
    public static final String DLE_ANDROIDCLIENT_SYNC_DATA_METHOD_PROPERTY = "method";
    /**
     * Unlike the other property names, this is a key in the default shared preferences, holding
     * the sync period in minutes.
     */
    public static final String DLE_ANDROIDCLIENT_SYNC_DATA_INTERVAL_PROPERTY = "SyncDataInterval";
    public static final String DLE_ANDROIDCLIENT_SYNC_DATA_READ_TIMEOUT_PROPERTY = "readTimeout";
    public static final String DLE_ANDROIDCLIENT_SYNC_DATA_CONNECT_TIMEOUT_PROPERTY = "connectTimeout";

    public DLEDataSyncIntentService() {
        super("DLEDataSyncIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent){
        Context context = getApplicationContext();
        // When offline, no work is queued; only the next alarm is set.
        if (!DLEAndroidTools.isNetworkAvailable(this)) {
            rescheduleAlarm(context);
            return;
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest wr = new OneTimeWorkRequest.Builder(DLEDataSyncWorker.class)
                .setConstraints(constraints)
                .build();
        // APPEND chains this request after any unfinished work with the same name, so worker runs
        // do not overlap. The CONNECTED constraint holds the request until a network is up.
        WorkManager.getInstance(context).enqueueUniqueWork(DLEDataSyncWorker.class.getName(), ExistingWorkPolicy.APPEND, wr);

        // Each alarm fires once, so re-arming here keeps the cycle going.
        rescheduleAlarm(context);
    }

    public static void startService( Context context ){
        Log.d(TAG,"starting DLEDataSyncIntentService...");
        rescheduleAlarm(context);
    }

    private static void rescheduleAlarm(Context context){
        Log.d(TAG,"rescheduling alarm");

        PendingIntent pi = PendingIntent.getService(context,0,new Intent(context,DLEDataSyncIntentService.class),0);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first means re-arming replaces the pending alarm rather than adding a second
        // one.
        am.cancel(pi);


        // For a 15-minute setting, the alarm is due 15 * 60 * 1000 = 900000 ms after now.
        long timeToWakeUp = System.currentTimeMillis() + DLEAndroidTools.getSyncEveryMinutes(context) * 60 * 1000;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android M and later, this variant still fires while the device is idle in Doze;
            // older versions use a plain set.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeToWakeUp, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, timeToWakeUp, pi);
        }
    }

    /**
     * Sends the file's text to the configured URL. Returns true only on HTTP 200, deleting the
     * file in that case; any other status, 201 or 204 included, keeps the file and returns false.
     * An empty or invalid SyncProperties value, or one without a url field, throws JSONException.
     */
    protected boolean sendData(File file) throws IOException, JSONException {

        JSONObject config = new JSONObject(DLEAndroidTools.getPreference(this,DLE_ANDROIDCLIENT_SYNC_DATA_PROPERTY_NAME,""));
        StringBuilder url = new StringBuilder(config.getString(DLE_ANDROIDCLIENT_SYNC_DATA_URL_PROPERTY));

        if (config.has(DLE_ANDROIDCLIENT_SYNC_DATA_PARAMS_PROPERTY)) {
            JSONObject params = config.getJSONObject(DLE_ANDROIDCLIENT_SYNC_DATA_PARAMS_PROPERTY);
            if (params.keys().hasNext()){
                if (url.indexOf("?") >= 0){
                    url.append("&");
                } else {
                    url.append("?");
                }
                url.append(DLEAndroidTools.getQuery(params));
            }
        }

        Log.d(TAG,"opening connection to " + url.toString());

        URL oURL = new URL(url.toString());

        String method = "POST";
        if (config.has(DLE_ANDROIDCLIENT_SYNC_DATA_METHOD_PROPERTY)){
            method = config.getString(DLE_ANDROIDCLIENT_SYNC_DATA_METHOD_PROPERTY);
        }
        Log.d(TAG,"using method " + method);

        // Timeouts are in milliseconds and default to 30000. Stored values are read as strings and
        // parsed, so a non-numeric value throws NumberFormatException.
        int connectTimeout = 30000;
        if (config.has(DLE_ANDROIDCLIENT_SYNC_DATA_CONNECT_TIMEOUT_PROPERTY)){
            connectTimeout = Integer.parseInt(config.getString(DLE_ANDROIDCLIENT_SYNC_DATA_CONNECT_TIMEOUT_PROPERTY));
        }
        int readTimeout = 30000;
        if (config.has(DLE_ANDROIDCLIENT_SYNC_DATA_READ_TIMEOUT_PROPERTY)){
            readTimeout = Integer.parseInt(config.getString(DLE_ANDROIDCLIENT_SYNC_DATA_READ_TIMEOUT_PROPERTY));
        }

        HttpURLConnection connection = (HttpURLConnection)oURL.openConnection();
        connection.setRequestMethod(method);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestProperty("Content-Type", "application/json");

        String content = DLEAndroidTools.readTextFile(file);

        Log.d(TAG,"writing data from " + file.getAbsolutePath() + ": " + content);

        // The whole file goes out as the request body.
        connection.setDoOutput(true);
        OutputStream os = connection.getOutputStream();
        os.write(content.getBytes("UTF-8"));
        os.flush();
        os.close();

        Log.d(TAG,"got response: " + connection.getResponseCode() + ": " + connection.getResponseMessage());

        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            // Deleting the file is what stops it from being sent again.
            boolean result = file.delete();
            Log.d(TAG,"deleted file: " + file.getAbsolutePath() + " result=" + result);
            connection.disconnect();
            return true;
        }
        connection.disconnect();
        return false;
    }
}
