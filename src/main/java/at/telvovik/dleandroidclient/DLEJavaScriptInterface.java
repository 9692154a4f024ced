package at.telvovik.dleandroidclient;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import jim.h.common.android.lib.zxing.config.ZXingLibConfig;
import jim.h.common.android.lib.zxing.integrator.IntentIntegrator;
import jim.h.common.android.lib.zxing.integrator.IntentResult;

import org.json.JSONException;
import org.json.JSONObject;

public class DLEJavaScriptInterface {
    private static final String TAG = DLEJavaScriptInterface.class.getName();
    public static String PARAM_SUCCESS_CALLBACK = "successCallback";
    public static String PARAM_ERROR_CALLBACK = "errorCallback";
    public static int REQUEST_CODE_BARCODE_SCAN = 997701;

    protected WebView webView;
    protected DLEAndroidClientActivity activity;
    private final Object mLock = new Object();
    private int notificationIcon;
    private Class notificationPrimaryActivity;

    public DLEJavaScriptInterface(DLEAndroidClientActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 2) { // Filechooser or camera
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Get file name from content URI: the picked image's, else the photo taken
                    Uri imageUri = intent != null && intent.getData() != null ? intent.getData() : activity.capturedImageURI;
                    Cursor cursor = activity.getApplicationContext().getContentResolver().query(imageUri, null, null, null, null);
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    cursor.moveToFirst();

                    File imageFile = new File(activity.getApplicationContext().getFilesDir().getPath() + File.separator + cursor.getString(nameIndex));
                    cursor.close();

                    // Open the image file
                    Bitmap selectedImage;
                    try (InputStream imageStream = activity.getContentResolver().openInputStream(imageUri)) {
                        selectedImage = BitmapFactory.decodeStream(imageStream);
                    }

                    // Scale the image
                    int maxSize = 1024;
                    if (selectedImage.getWidth() > maxSize || selectedImage.getHeight() > maxSize) {
                        int width = selectedImage.getWidth();
                        int height = selectedImage.getHeight();

                        if (selectedImage.getWidth() > selectedImage.getHeight()) {
                            height = (int) (selectedImage.getHeight() * ((double) maxSize / selectedImage.getWidth()));
                            width = maxSize;
                        } else {
                            width = (int) (selectedImage.getWidth() * ((double) maxSize / selectedImage.getHeight()));
                            height = maxSize;
                        }
                        selectedImage = Bitmap.createScaledBitmap(selectedImage, width, height, true);
                    }

                    // Get image data
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    selectedImage.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    String base64Data = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

                    // Return the data to the web page
                    JSONObject object = new JSONObject();
                    try {
                        object.put("name", imageFile.getName());
                        object.put("data", base64Data);
                    } catch (Exception e) {
                        // Silently drop the data
                    }
                    String javascriptCode = "javascript:DLEMobile.api19fileUploadCallback({\"result\":" + object.toString() + "});";
                    webView.loadUrl(javascriptCode);
                } catch (Throwable e) {
                    webView.loadUrl("javascript:if(DLEMobile.generalCallbackMsg) DLEMobile.generalCallbackMsg({\"result\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "})");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                webView.loadUrl("javascript:if(DLEMobile.generalCallbackMsg) DLEMobile.generalCallbackMsg({\"result\":\"" + resultCode + "\"});");
            } else {
                webView.loadUrl("javascript:if(DLEMobile.generalCallbackMsg) DLEMobile.generalCallbackMsg({\"result\":\"error\"})");
            }
        } else if (requestCode == IntentIntegrator.REQUEST_CODE) { // This is for the jim.h.common.android.lib.zxing library
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            if (scanResult == null) {
                return;
            }
            // handle scan result
            String result = scanResult.getContents();
            if (result != null) {
                // success
                String callbackMethod = activity.getCallbackMethod("DLE_SCAN_BARCODE_CALLBACK_METHOD");
                if (callbackMethod != null) { // this is optional
                    JSONObject object = new JSONObject();
                    try {
                        object.put("barcode", result);
                    } catch (Exception e) {
                        // Silently drop the data
                    }
                    String javascriptCode = "javascript:" + callbackMethod + "({\"result\":" + object.toString() + "});";
                    webView.loadUrl(javascriptCode);
                }
            } else {
                String callbackMethod = activity.getCallbackMethod("DLE_SCAN_BARCODE_CALLBACK_METHOD");
                if (callbackMethod != null) { // this is optional
                    String javascriptCode = "javascript:" + callbackMethod + "(null);";
                    webView.loadUrl(javascriptCode);
                }
            }
        } else if (requestCode == REQUEST_CODE_BARCODE_SCAN) {
            if (resultCode == Activity.RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                String format = intent.getStringExtra("SCAN_RESULT_FORMAT");

                String callbackMethod = activity.getCallbackMethod("DLE_SCAN_BARCODE_CALLBACK_METHOD");
                if (callbackMethod != null) { // this is optional
                    JSONObject object = new JSONObject();
                    try {
                        object.put("barcode", contents);
                        object.put("format", format);
                    } catch (Exception e) {
                        // Silently drop the data
                    }
                    String javascriptCode = "javascript:" + callbackMethod + "({\"result\":" + object.toString() + "});";
                    webView.loadUrl(javascriptCode);
                }
            }
        }
    }

    public void configureNotifications(Class activity, int iconResource) {
        this.notificationPrimaryActivity = activity;
        this.notificationIcon = iconResource;
    }

    /**
     * Scanning of a barcode. In the parameters "successCallback" method name, which receives the barcode object.
     * When scan failed, the success-callback with object param is null.
     */
    @JavascriptInterface
    public void scanBarcode(String jsonParams) throws JSONException {
        JSONObject params = new JSONObject(jsonParams);
        if (params.has(PARAM_SUCCESS_CALLBACK)) {
            activity.setCallbackMethod("DLE_SCAN_BARCODE_CALLBACK_METHOD", params.getString(PARAM_SUCCESS_CALLBACK));
        } else {
            activity.removeCallbackMethod("DLE_SCAN_BARCODE_CALLBACK_METHOD");
        }

        ZXingLibConfig zXingLibConfig = new ZXingLibConfig();
        IntentIntegrator.initiateScan(activity, zXingLibConfig);
    }

    /**
     * Start navigation using a navigation app. The param "address" should contain a valid address string.
     */
    @JavascriptInterface
    public void startNavigation(String json) throws JSONException {
        JSONObject params = new JSONObject(json);
        String address = params.getString("address");
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" +  URLEncoder.encode(address, "UTF-8")));
            activity.startActivity(intent);
        } catch (Exception e) {
            // Nothing...
        }
    }

    /**
     * Show a message in the UI. The param "text" should contain the message string.
     */
    @JavascriptInterface
    public void makeToast(String json) throws JSONException {
        JSONObject params = new JSONObject(json);
        String text = params.getString("text");
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Play sound from an asset. The param "fileName" should contain the name of the asset file.
     */
    @JavascriptInterface
    public void playSound(String json) throws JSONException {
        JSONObject params = new JSONObject(json);
        String fileName = params.getString("fileName");
        final MediaPlayer mp = new MediaPlayer();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
                mp.release();
            }
        });
        try {
            AssetFileDescriptor descriptor = activity.getAssets().openFd(fileName);
            mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            descriptor.close();
            mp.prepare();
            mp.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mp.release();
        } catch (IOException e) {
            e.printStackTrace();
            mp.release();
        }
    }

    /**
     * Retrieve the current location. If there was a location found, the data object will be not empty.
     */
    @JavascriptInterface
    public String getCurrentLocation(String json) throws JSONException {
        Location location = DLEAndroidTools.getLastKnownLocation(activity);
        JSONObject params = new JSONObject(json);
        JSONObject object = new JSONObject();

        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            object.put("latitude", Double.toString(latitude));
            object.put("longitude", Double.toString(longitude));
        }

        if (params.has(PARAM_SUCCESS_CALLBACK)) {
            String callbackMethod = params.getString(PARAM_SUCCESS_CALLBACK);
            if (callbackMethod != null) {
                final String javascriptCode = "javascript:" + callbackMethod + "({\"result\":" + object.toString() + "});";
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(javascriptCode);
                    }
                });
            }
        }

        return object.toString();
    }

    /**
     * Determinate the OS version. Returns the SDK version number as a string.
     */
    @JavascriptInterface
    public String getOsVersion() {
        return Build.VERSION.SDK_INT + "";
    }


    /**
     * Opens a camera for image capture.
     */
    @JavascriptInterface
    public void openCamera() {
        try{
            // Create app dir
            File root = new File(activity.getApplicationContext().getFilesDir().getPath());
            if(!root.exists()) {
                root.mkdirs();
            }

            // Generate the path for the next photo
            String filename = System.currentTimeMillis() + ".jpg";
            File imageFile = new File(root + File.separator + "IMG_" + filename);
            activity.capturedImageURI = FileProvider.getUriForFile(activity.getApplicationContext(), "at.vision-flow.dleandroidclient.fileprovider", imageFile);

            // Create intent
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, activity.capturedImageURI);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(cameraIntent, 2);
        } catch (Exception e) {
            Toast.makeText(activity, "Exception:" + e, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Opens a file browser.
     */
    @JavascriptInterface
    public void openFileChooser() {
        try{
            // Create app dir
            File root = new File(activity.getApplicationContext().getFilesDir().getPath());
            if(!root.exists()) {
                root.mkdirs();
            }

            // Generate the path for the next photo
            String filename = System.currentTimeMillis() + ".jpg";
            File imageFile = new File(root + File.separator + "IMG_" + filename);
            activity.capturedImageURI = FileProvider.getUriForFile(activity.getApplicationContext(), "at.vision-flow.dleandroidclient.fileprovider", imageFile);

            // Create camera intent
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            else {
                List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    activity.grantUriPermission(packageName, activity.capturedImageURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, activity.capturedImageURI);

            // Create file chooser intent
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            // Show choosers (Camera, Filesystem) dialog
            Intent chooserIntent = Intent.createChooser(intent, "Bild wählen");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { cameraIntent });
            activity.startActivityForResult(chooserIntent, 2);
        } catch (Exception e) {
            Toast.makeText(activity, "Exception:" + e, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Show the software keyboard. The json param is not used so far.
     */
    @JavascriptInterface
    public void openKeyboard(String json) {
        InputMethodManager imgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.toggleSoftInputFromWindow(activity.findViewById(android.R.id.content).getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Hide the software keyboard. The json param is not used so far.
     */
    @JavascriptInterface
    public void hideKeyboard(String json) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Store a new preference. The name of the preference should contain a valid key name.
     * The value just a value.
     */
    @JavascriptInterface
    public void setPreference(String json) throws JSONException {
        JSONObject params = new JSONObject(json);
        DLEAndroidTools.setPreference(activity, (String) params.get("name"), (String) params.get("value"));
    }

    /**
     * Retrieve the preference value for an specific preference name.
     */
    @JavascriptInterface
    public String getPreference(String json) throws JSONException {
        JSONObject params = new JSONObject(json);
        return DLEAndroidTools.getPreference(activity, (String) params.get("name"), params.has("default") ? (String) params.get("default") : null);
    }

    /**
     * Restart the activity. No parameter is needed or used.
     */
    @JavascriptInterface
    public void restartActivity() {
        DLEAndroidTools.restartActivity(activity);
    }

    /**
     * Checks if network is available.
     */
    @JavascriptInterface
    public boolean isNetworkAvailable() {
        return activity.isNetworkAvailable();
    }

    /**
     * Tries to load data from a file.
     */
    @JavascriptInterface
    public String loadData(String json) throws JSONException, IOException {
        JSONObject params = new JSONObject(json);
        String fileName = (String) params.get("fileName");
        try {
            File file = resolveDataFile(fileName);
            return DLEAndroidTools.readTextFile(file);
        } catch (FileNotFoundException e) {
            // Nothing to do, if there is no file, thee is no data
        }
        return "";
    }

    /**
     * Saves data (based on a string) to an internal file.
     */
    @JavascriptInterface
    public void storeData(String json) throws JSONException, IOException {
        JSONObject params = new JSONObject(json);
        String fileName = params.getString("fileName");
        String data = params.getString("data");

        // Open file and write the data
        File file = resolveDataFile(fileName);
        DLEAndroidTools.writeTextFile(file, data);
    }

    private File resolveDataFile(String fileName) throws IOException {
        File baseDir = activity.getFilesDir().getCanonicalFile();
        File file = new File(baseDir, fileName).getCanonicalFile();
        if (!file.getPath().startsWith(baseDir.getPath() + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return file;
    }

    /**
     * Writes the data into a new timestamped file in the outgoing data directory.
     */
    @JavascriptInterface
    public void sendBatchData(String data) throws IOException {
        synchronized (mLock) {
            File dtaoutDir = new File(activity.getFilesDir() + "/dtaout");
            if(!dtaoutDir.exists())
            {
                if(!dtaoutDir.mkdirs())
                {
                    Log.e(TAG, "Can't create directory " + dtaoutDir.getAbsolutePath());
                }
            }

            // write the results
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
            String timestamp = format.format(new Date());

            writeToFile(dtaoutDir, timestamp + ".dta", data);
        }
    }

    /**
     * Opens the settings screen.
     */
    @JavascriptInterface
    public void openSettingsScreen() {
        Intent intent = new Intent(activity, DLEAndroidSettingsActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Shows a pop dialog with a message. The json param should have a "text" attribute, which contains the message string.
     */
    @JavascriptInterface
    public void showMessage(String json) throws JSONException {
        JSONObject params = new JSONObject(json);
        String text = params.getString("text");
        DLEAndroidTools.popupMessage(activity, activity.getString(R.string.dleandroidclient_label_alert), text, null);
    }

    /**
     * Load an URL. The url param should have the relative url of the new opened page. The data param is optional
     * and can contain any data object which should be send along the request.
     */
    @JavascriptInterface
    public void loadURL(final String json) throws JSONException {
        JSONObject params = new JSONObject(json);
        final StringBuilder theURL = new StringBuilder(params.getString("url"));

        if (params.has("data")) {
            JSONObject data = params.getJSONObject("data");

            if (theURL.indexOf("?") >= 0) {
                theURL.append("&");
            } else {
                theURL.append("?");
            }
            theURL.append(DLEAndroidTools.getQuery(data));
        }

        activity.getWebView().post(new Runnable() {
            @Override
            public void run() {
                activity.getWebView().loadUrl(theURL.toString());
            }
        });
    }

    /**
     * Start a data sync worker
     */
    @JavascriptInterface
    public void startDataSyncWorker(String jsonParams) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest uploadDataWorkRequest = new OneTimeWorkRequest.Builder(DLEDataSyncWorker.class)
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance(activity.getApplicationContext()).enqueueUniqueWork(DLEDataSyncWorker.class.getName(), ExistingWorkPolicy.APPEND, uploadDataWorkRequest);
    }

    private void writeToFile(File directory, String filename, String data) throws IOException {
        DLEAndroidTools.writeTextFile(new File(directory, filename), data);
    }

    /**
     * Get the app version.
     */
    @JavascriptInterface
    public String getAppVersionString() {
        String versionString;
        try {
            versionString = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionString = "?.?";
        }
        return versionString;
    }

    /**
     * Show a local notification to the user. "title" and "body" are for the human-readable parts of the notification.
     * The optional "extra" object contains arbitrary data which will be accessible to the app when the user taps the notification; all extra data must be strings.
     */
    @JavascriptInterface
    public void sendNotification(String json) throws JSONException {
        JSONObject params = new JSONObject(json);
        String title = params.getString("title");
        String body = params.getString("body");

        Intent intent = new Intent(activity.getApplicationContext(), notificationPrimaryActivity);
        if (params.has("extra")) {
            JSONObject extra = params.getJSONObject("extra");
            Iterator<String> keys = extra.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                intent.putExtra(key, extra.getString(key));
            }
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 3 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String channelId = "vfdriver";

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "VFDriver";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelName);
            NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        Notification notification = new NotificationCompat.Builder(activity, channelId)
                .setContentTitle(title)
                .setContentText(body)
                .setSound(defaultSoundUri)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(notificationIcon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        // Send the notification
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify((new Random()).nextInt(), notification);
    }

    /**
     * Get the OS name string (e.g. Android...)
     */
    @JavascriptInterface
    public String getOsName() {
        return "Android";
    }
}
