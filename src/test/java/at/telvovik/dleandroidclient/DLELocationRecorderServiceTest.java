/*
 * Drives the location recorder service under Robolectric from start to stop. Preferences are set
 * first, the captured start intent is handed to a service built by hand, and one simulated GPS fix
 * is pushed through the main looper. The test then checks the written data file and that location
 * listeners are removed. The order matters: the file check needs the fix delivered, and the
 * listener check needs destroy to have run.
 */
package at.telvovik.dleandroidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DLELocationRecorderServiceTest {

    @Test
    public void eachFixIsRecordedAsADataFileUntilStopped() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // These three values are set before the start so the record's client, device and token
        // fields can be matched against them.
        DLEAndroidTools.setPreference(context, "VFDRIVER:Client", "client 1");
        DLEAndroidTools.setPreference(context, "VFDRIVER:DeviceID", "device 7");
        DLEAndroidTools.setPreference(context, "VFDRIVER:UserToken", "token 3");

        DLEAndroidTools.startRecordLocationService(context);
        // Robolectric only records the started intent and does not run the service, so the service
        // is built from this intent below.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(DLELocationRecorderService.class.getName(), started.getComponent().getClassName());
        // The arguments are the flags (0) and the start id (1).
        ServiceController<DLELocationRecorderService> service = Robolectric.buildService(DLELocationRecorderService.class, started).create().startCommand(0, 1);
        // The last foreground notification shows that the service called startForeground with this
        // title.
        assertEquals("Driver App", shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentTitle());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.2);
        fix.setLongitude(16.3);
        fix.setAccuracy(4);
        shadowOf(locationManager).simulateLocation(fix);
        // Idling runs the work queued by the simulated fix, so the file exists before it is
        // listed.
        ShadowLooper.idleMainLooper();

        // listFiles returns null when the folder is missing, so that case fails with a
        // NullPointerException rather than an assertion.
        File[] files = new File(context.getFilesDir(), "dtaout").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".dta"));
        JSONObject record = new JSONObject(Files.readString(files[0].toPath()));
        assertEquals("VFDRIVER.location", record.getString("state"));
        assertEquals("client 1", record.getString("client"));
        assertEquals("device 7", record.getString("device"));
        assertEquals("token 3", record.getString("token"));
        // A delta of 0 requires the value to come back exactly through the JSON text.
        assertEquals(48.2, record.getDouble("latitude"), 0);
        assertEquals(16.3, record.getDouble("longitude"), 0);
        assertEquals(4, record.getDouble("accuracy"), 0);
        // The pattern requires a four-digit year, two-digit month and day, a space, and two-digit
        // time fields, with no fraction or zone.
        assertTrue(record.getString("timestamp").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        DLEAndroidTools.stopRecordLocationService(context);
        // Stopping is only recorded, so destroy is called next to run the service's teardown.
        assertEquals(DLELocationRecorderService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }
}
