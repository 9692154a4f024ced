/*
 * Uploads queued data files for the sync service, one WorkManager run at a time. doWork lists the
 * regular files ending in .dta under the app's dtaout directory, sorts them oldest first by
 * modification time, and sends each one with sendData. sendData posts the file's text to the URL
 * configured under SyncProperties and deletes the file after an HTTP 200. The first failure or
 * exception ends the run with retry: that file and every later one stay for the next attempt,
 * while files already sent are gone.
 */
package at.telvovik.dleandroidclient;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class DLEDataSyncWorker extends Worker {

    private static final String TAG = DLEDataSyncWorker.class.getName();

    /**
     * These constants hold the same values as those in DLEDataSyncIntentService, naming the same
     * preference keys and JSON fields.
     */
    public static final String DTAOUT = "/dtaout";

    public static final String DLE_ANDROIDCLIENT_SYNC_DATA_PROPERTY_NAME = "SyncProperties";

    public static final String DLE_ANDROIDCLIENT_SYNC_DATA_URL_PROPERTY = "url";
    public static final String DLE_ANDROIDCLIENT_SYNC_DATA_PARAMS_PROPERTY = "params";
    public static final String DLE_ANDROIDCLIENT_SYNC_DATA_METHOD_PROPERTY = "method";
    public static final String DLE_ANDROIDCLIENT_SYNC_DATA_INTERVAL_PROPERTY = "SyncDataInterval";
    public static final String DLE_ANDROIDCLIENT_SYNC_DATA_READ_TIMEOUT_PROPERTY = "readTimeout";
    public static final String DLE_ANDROIDCLIENT_SYNC_DATA_CONNECT_TIMEOUT_PROPERTY = "connectTimeout";

    public DLEDataSyncWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        Log.d(TAG,"Starting data sync worker...");

        if (!DLEAndroidTools.isNetworkAvailable(context)){
            // retry makes WorkManager run the work again later, using its backoff.
            return Result.retry();
        }

        File path = new File(context.getFilesDir()+DTAOUT);
        File[] files = path.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Directories whose names end in .dta are skipped.
                if (name.endsWith(".dta"))
                    return new File(dir,name).isFile();
                return false;
            }
        });

        // listFiles gives null when the directory does not exist or cannot be read. An empty array
        // reaches success through the loop below.
        if (files == null){
           return Result.success();
        }

        // oldest files first
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                // Returning the sign of the long difference avoids the overflow that casting it to
                // int could cause.
                long diff = o1.lastModified() - o2.lastModified();
                if ( diff < 0 )
                    return -1;
                else if (diff > 0)
                    return 1;
                else
                    return 0;
            }
        });

        for (File f : files){
            String fname = f.getName();
            Log.d(TAG,"Found file " + fname);
            try {
                // Stopping at the first failure keeps the upload order: a later file is never sent
                // before an earlier one that failed.
                if (!sendData(context,f)){
                    Log.e(TAG,"Failure, can't send file " + fname);
                    return Result.retry();
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG,"Can't send file " + fname,e);
                return Result.retry();
            }
        }
        return Result.success();
    }

    /**
     * Performs the same upload as DLEDataSyncIntentService.sendData, with the context passed in
     * from doWork. It returns true and deletes the file only on HTTP 200. A missing SyncProperties
     * value parses "" and throws JSONException, which doWork turns into retry.
     */
    protected boolean sendData(Context context,File file) throws IOException, JSONException {

        JSONObject config = new JSONObject(DLEAndroidTools.getPreference(context,DLE_ANDROIDCLIENT_SYNC_DATA_PROPERTY_NAME,""));
        StringBuilder url = new StringBuilder(config.getString(DLE_ANDROIDCLIENT_SYNC_DATA_URL_PROPERTY));

        if (config.has(DLE_ANDROIDCLIENT_SYNC_DATA_PARAMS_PROPERTY)) {
            JSONObject params = config.getJSONObject(DLE_ANDROIDCLIENT_SYNC_DATA_PARAMS_PROPERTY);
            // A non-empty params object becomes a query string, joined with & when the URL already
            // contains ?, otherwise starting one.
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

        // Timeouts are stored as strings in milliseconds and default to 30000; a non-numeric value
        // throws NumberFormatException.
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

        // setDoOutput must come before getOutputStream. The request body is the file's text
        // encoded as UTF-8.
        connection.setDoOutput(true);
        OutputStream os = connection.getOutputStream();
        os.write(content.getBytes(StandardCharsets.UTF_8));
        os.flush();
        os.close();

        Log.d(TAG,"got response: " + connection.getResponseCode() + ": " + connection.getResponseMessage());

        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            // Deleting the file keeps it out of the next listing in doWork.
            boolean result = file.delete();
            Log.d(TAG,"deleted file: " + file.getAbsolutePath() + " result=" + result);
            connection.disconnect();
            return true;
        }
        connection.disconnect();
        return false;
    }
}
