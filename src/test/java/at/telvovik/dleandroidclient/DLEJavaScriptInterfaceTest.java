/*
 * Tests each bridge method the page can call, using the interface registered on a started
 * launcher. Results for the page arrive as javascript: URLs loaded into the WebView, which
 * lastPageCall reads. Methods that start other screens are checked through the next started intent
 * and answered with receiveResult, which passes through the launcher's onActivityResult into the
 * bridge. Other cases cover preferences, files in the files folder, notifications, toasts and
 * dialogs, navigation, the keyboard, sound and platform information.
 */
package at.telvovik.dleandroidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DLEJavaScriptInterfaceTest {

    /**
     * Must equal the authority that the manifest declares for FileProvider, otherwise
     * getUriForFile rejects the file.
     */
    private static final String FILE_PROVIDER = "at.vision-flow.dleandroidclient.fileprovider";

    private ActivityController<DLEAndroidClientActivity> launcher;
    private DLEAndroidClientActivity activity;
    private DLEJavaScriptInterface bridge;

    @Before
    public void startTheLauncher() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        launcher = Robolectric.buildActivity(DLEAndroidClientActivity.class).setup();
        activity = launcher.get();
        // Drains the installer's posted work, so it cannot run in the middle of a test.
        ShadowLooper.idleMainLooper();
        bridge = (DLEJavaScriptInterface) shadowOf(activity.getWebView()).getJavascriptInterface(DLEAndroidClientActivity.JAVASCRIPT_INTERFACE_NAME);
    }

    private String lastPageCall() {
        // The looper is drained first, so that any callback the bridge has posted is loaded before
        // the URL is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(activity.getWebView()).getLastLoadedUrl();
    }

    @Test
    public void scanBarcodeCallsBackWithTheScanOrNull() throws Exception {
        bridge.scanBarcode("{\"successCallback\":\"scanned\"}");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(195543262, scan.requestCode);

        // The SCAN_RESULT extra becomes result.barcode in the JSON passed to the function named by
        // successCallback.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
        assertEquals("javascript:scanned({\"result\":{\"barcode\":\"4006381333931\"}});", lastPageCall());

        // A cancelled scan passes null to the callback instead of an object.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:scanned(null);", lastPageCall());

        // callOnActivityResult skips the started intent and uses the constant directly. The format
        // extra adds a format field next to the barcode.
        shadowOf(activity).callOnActivityResult(DLEJavaScriptInterface.REQUEST_CODE_BARCODE_SCAN, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "12345").putExtra("SCAN_RESULT_FORMAT", "EAN_8"));
        assertEquals("javascript:scanned({\"result\":{\"barcode\":\"12345\",\"format\":\"EAN_8\"}});", lastPageCall());
    }

    @Test
    public void cameraAndFileChooserUploadTheScaledImage() throws Exception {
        // The host's part: a device creates the manifest's provider, with its meta-data.
        Robolectric.buildContentProvider(FileProvider.class).create(activity.getPackageManager()
                .getProviderInfo(new ComponentName(activity, FileProvider.class), PackageManager.GET_META_DATA));

        bridge.openCamera();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is given a content URI to write to. Its last path segment names the file in
        // the files folder, so the test writes the photo there itself.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeImage(new File(activity.getFilesDir(), photo.getLastPathSegment()), 2048, 1024);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // A 2048 by 1024 photo comes back as 1024 by 512, and the later 600 by 1200 pick comes
        // back as 512 by 1024. The longer side becomes 1024 and the aspect ratio is kept.
        assertUploaded(photo.getLastPathSegment(), 1024, 512);

        bridge.openFileChooser();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        File picked = new File(activity.getFilesDir(), "picked.jpg");
        writeImage(picked, 600, 1200);
        // The picked image comes back from the chooser as a content URI from the same provider.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(activity, FILE_PROVIDER, picked)));
        assertUploaded("picked.jpg", 512, 1024);
        // The stream used to read the picked image must be closed once the upload callback has
        // run.
        DLEAndroidToolsTest.assertNotOpen(picked);

        bridge.openFileChooser();
        // A cancelled chooser reports result 0 to generalCallbackMsg, and the call runs only if
        // the page defines that function.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:if(DLEMobile.generalCallbackMsg) DLEMobile.generalCallbackMsg({\"result\":\"0\"});", lastPageCall());
    }

    /**
     * Writes a blank ARGB bitmap compressed as a JPEG at quality 90; only its dimensions matter to
     * the checks.
     */
    private static void writeImage(File file, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Strips the callback prefix and the trailing two characters, ");". It then checks result.name
     * and decodes the Base64 JPEG in result.data to compare its size.
     */
    private void assertUploaded(String name, int width, int height) throws Exception {
        String call = lastPageCall();
        String prefix = "javascript:DLEMobile.api19fileUploadCallback(";
        assertTrue(call, call.startsWith(prefix));
        JSONObject result = new JSONObject(call.substring(prefix.length(), call.length() - 2)).getJSONObject("result");
        assertEquals(name, result.getString("name"));
        byte[] jpeg = Base64.decode(result.getString("data"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }

    @Test
    public void getCurrentLocationGivesTheMostAccurateFix() throws Exception {
        // With no provider enabled and no fix known, the answer is the empty JSON object.
        assertEquals("{}", bridge.getCurrentLocation("{}"));

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Only the network provider is enabled, and its fix also has the smaller accuracy radius,
        // 5 m against 30 m. The expected answer is that fix, 47.1 and 15.4, with the coordinates
        // as strings.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 48.2, 16.3, 30));
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 47.1, 15.4, 5));

        String location = bridge.getCurrentLocation("{\"successCallback\":\"located\"}");
        assertEquals("{\"latitude\":\"47.1\",\"longitude\":\"15.4\"}", location);
        // The same JSON is also passed to the successCallback, wrapped under result.
        assertEquals("javascript:located({\"result\":" + location + "});", lastPageCall());
    }

    private static Location fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void preferencesAreStoredAndRead() throws Exception {
        // An unset name with no default gives null. With a default, it gives the default until a
        // value is stored.
        assertEquals(null, bridge.getPreference("{\"name\":\"color\"}"));
        assertEquals("blue", bridge.getPreference("{\"name\":\"color\",\"default\":\"blue\"}"));
        bridge.setPreference("{\"name\":\"color\",\"value\":\"red\"}");
        assertEquals("red", bridge.getPreference("{\"name\":\"color\",\"default\":\"blue\"}"));
    }

    @Test
    public void dataFilesAreStoredAndLoadedInsideTheFilesFolder() throws Exception {
        // A file not yet written loads as an empty string.
        assertEquals("", bridge.loadData("{\"fileName\":\"orders.json\"}"));
        bridge.storeData("{\"fileName\":\"orders.json\",\"data\":\"[1,2]\"}");
        assertEquals("[1,2]", bridge.loadData("{\"fileName\":\"orders.json\"}"));
        try {
            // A name that leads out of the files folder must throw IOException and must write
            // nothing in the parent folder.
            bridge.storeData("{\"fileName\":\"../outside.json\",\"data\":\"x\"}");
            fail("a name outside the files folder was written");
        } catch (IOException expected) {
            assertFalse(new File(activity.getFilesDir().getParentFile(), "outside.json").exists());
        }
    }

    @Test
    public void sendNotificationOpensTheMainActivityWithTheExtras() throws Exception {
        // Each key of extra becomes a string extra on the intent that a tap starts. That intent
        // targets the launcher class set in onCreate.
        bridge.sendNotification("{\"title\":\"Tour\",\"body\":\"3 stops\",\"extra\":{\"tour\":\"17\"}}");

        List<Notification> notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("Tour", shadowOf(notification).getContentTitle());
        assertEquals("3 stops", shadowOf(notification).getContentText());
        assertEquals(R.drawable.zxinglib_icon, notification.getSmallIcon().getResId());
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DLEAndroidClientActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("17", tapped.getStringExtra("tour"));
    }

    @Test
    public void messagesReachTheUser() throws Exception {
        bridge.makeToast("{\"text\":\"Saved\"}");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // showMessage opens a dialog titled with the alert label, with the JSON's text as its
        // message.
        bridge.showMessage("{\"text\":\"Tour done\"}");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dleandroidclient_label_alert), shadowOf(dialog).getTitle().toString());
        assertEquals("Tour done", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void settingsScreenAndNavigationAreStarted() throws Exception {
        bridge.openSettingsScreen();
        assertEquals(DLEAndroidSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The address is form-encoded into a geo:0,0 query, so the comma becomes %2C and each
        // space becomes +.
        bridge.startNavigation("{\"address\":\"Ring 1, Wien\"}");
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        assertEquals("geo:0,0?q=Ring+1%2C+Wien", navigation.getDataString());
    }

    @Test
    public void loadURLAppendsTheDataAsQuery() throws Exception {
        // The data is form-encoded and appended with & when the URL already has a query, or with ?
        // when it has none.
        bridge.loadURL("{\"url\":\"file:///page.html?a=1\",\"data\":{\"b\":\"x y\"}}");
        assertEquals("file:///page.html?a=1&b=x+y", lastPageCall());
        bridge.loadURL("{\"url\":\"file:///other.html\",\"data\":{\"c\":\"2\"}}");
        assertEquals("file:///other.html?c=2", lastPageCall());
    }

    @Test
    public void restartActivityRecreatesTheLauncher() {
        // After the looper is idle, the controller holds a new launcher instance rather than the
        // first one.
        bridge.restartActivity();
        ShadowLooper.idleMainLooper();
        assertNotSame(activity, launcher.get());
    }

    @Test
    public void keyboardOpensAndHides() {
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Gives the window focus before the keyboard is asked to open.
        launcher.windowFocusChanged(true);
        bridge.openKeyboard("{}");
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        bridge.hideKeyboard("{}");
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void playSoundPlaysTheAsset() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created, in order, so the first and second calls can be told
        // apart. Every source is given a 200 ms duration.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));

        bridge.playSound("{\"fileName\":\"beep.wav\"}");
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // A missing asset leaves its player in the END state rather than STARTED.
        bridge.playSound("{\"fileName\":\"missing.wav\"}");
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }

    @Test
    public void pageInfo() {
        // The OS version is the SDK level as a string, and the app version string is expected to
        // be 1.0.
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), bridge.getOsVersion());
        assertEquals("Android", bridge.getOsName());
        assertEquals("1.0", bridge.getAppVersionString());
        assertTrue(bridge.isNetworkAvailable());
        // Clearing the active network info turns isNetworkAvailable false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(bridge.isNetworkAvailable());
    }
}
