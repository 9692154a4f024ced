/*
 * Drives DLEInstaller through the launcher against a stub DLEServer in three cases. A fresh
 * install unpacks the web app into files/www, stores the server's version and shows the
 * new-version popup. An unauthorized token brings up the error popup and clears the stored token.
 * An unreachable server's error popup offers a button that opens the settings screen.
 */
package at.telvovik.dleandroidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import dleserver.DLEServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DLEInstallerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private DLEServer server;

    @Before
    public void runTasksAtOnce() {
        // Set before each test because the launcher starts the installer from onCreate, and this
        // way each outcome is ready when start returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private void chooseServer(String token) throws IOException {
        // A non-null token makes the stub refuse other tokens, as the unauthorized test shows. 7
        // is the version the stub reports, which is later stored as VFDRIVER:AppVersion.
        server = new DLEServer(0, new File("stubs/server/www"), tmp.newFolder(), token, "7");
        DLEAndroidTools.setPreference(context, DLEAndroidSettingsActivity.SETTINGS_BASE_URL_PREFERENCE, server.getBaseUrl());
    }

    private static ActivityController<DLEAndroidClientActivity> start() {
        // setup runs onCreate through resume, and idling the main looper then lets the installer's
        // posted result and its popup appear.
        ActivityController<DLEAndroidClientActivity> launcher = Robolectric.buildActivity(DLEAndroidClientActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return launcher;
    }

    private static AlertDialog popup(int titleId) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Compares the shown title with the given string resource, so this helper also checks
        // which popup is on top.
        assertEquals(RuntimeEnvironment.getApplication().getString(titleId), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void firstStartInstallsAndTheRestartLoadsTheStartPage() throws IOException {
        chooseServer(null);
        ActivityController<DLEAndroidClientActivity> launcher = start();

        File index = new File(context.getFilesDir(), "www/index.html");
        assertTrue(index.isFile());
        assertEquals("7", DLEAndroidTools.getPreference(context, "VFDRIVER:AppVersion", null));
        popup(R.string.dleandroidclient_message_newAppVersion_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("file://" + index.getPath(), shadowOf(launcher.get().getWebView()).getLastLoadedUrl());
        List<String> requests = server.getRequests();
        assertEquals("GET /setup/install.brick?WEB:Action=version", requests.get(requests.size() - 1));
    }

    @Test
    public void unauthorizedShowsTheErrorAndClearsTheToken() throws IOException {
        chooseServer("secret");
        DLEAndroidTools.setPreference(context, "VFDRIVER:UserToken", "old token");
        start();

        popup(R.string.dleandroidclient_error);
        assertEquals("", DLEAndroidTools.getPreference(context, "VFDRIVER:UserToken", null));
        assertEquals("GET /setup/install.brick?WEB:Action=version&token=old%20token", server.getRequests().get(0));
        assertFalse(new File(context.getFilesDir(), "www").exists());
    }

    @Test
    public void unreachableServerShowsTheErrorWhoseSetupOpensTheSettings() throws IOException {
        int closedPort;
        // Binding port 0 and then closing the socket yields a local port with no listener, so the
        // connection attempt is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        DLEAndroidTools.setPreference(context, DLEAndroidSettingsActivity.SETTINGS_BASE_URL_PREFERENCE, "http://127.0.0.1:" + closedPort);
        ActivityController<DLEAndroidClientActivity> launcher = start();

        // The error popup's neutral button is the one expected to open the settings screen.
        popup(R.string.dleandroidclient_error).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(DLEAndroidSettingsActivity.class.getName(), shadowOf(launcher.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
