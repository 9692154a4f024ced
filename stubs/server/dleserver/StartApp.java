/*
 * The README's start command, not a test: starts the stand-in DLE server (DLEServer, serving
 * stubs/server/www on port 8765, the app's default server choice) and runs the app under
 * Robolectric, the host that stands in for a device. It walks a first start as a user would: the
 * launcher's error popup (no server chosen yet), Setup, the server picked in the settings list,
 * Back, the install and its popup, OK. It prints each dialog's title and text and each page the
 * WebView loads.
 */
package dleserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;

import at.telvovik.dleandroidclient.DLEAndroidClientActivity;
import at.telvovik.dleandroidclient.DLEAndroidSettingsActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) throws Exception {
        DLEServer server = new DLEServer(8765, new File("stubs/server/www"), new File("target/dle-server-out"), null, null);
        System.out.println("DLE server stand-in at " + server.getBaseUrl());
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private AlertDialog shown;
    private String loaded;

    @Test
    public void firstStart() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<DLEAndroidClientActivity> launcher = Robolectric.buildActivity(DLEAndroidClientActivity.class).setup();
        press(launcher.get(), DialogInterface.BUTTON_NEUTRAL);

        Intent setup = shadowOf(launcher.get()).getNextStartedActivity();
        DLEAndroidSettingsActivity settings = Robolectric.buildActivity(DLEAndroidSettingsActivity.class, setup).setup().get();
        ListPreference list = (ListPreference) settings.findPreference(DLEAndroidSettingsActivity.SETTINGS_BASE_URL_PREFERENCE);
        System.out.println("settings list: " + Arrays.toString(list.getEntries()) + " " + Arrays.toString(list.getEntryValues()));
        list.setValue(list.getEntryValues()[0].toString());
        System.out.println("picked: " + list.getValue() + ", Back");
        settings.onBackPressed();

        Intent back = shadowOf(settings).getNextStartedActivity();
        launcher = Robolectric.buildActivity(DLEAndroidClientActivity.class, back).setup();
        press(launcher.get(), DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper();
        show(launcher.get());
    }

    /** Prints what the user sees, then presses the button of the dialog shown. */
    private void press(Activity activity, int button) {
        ShadowLooper.idleMainLooper();
        show(activity);
        shown.getButton(button).performClick();
        System.out.println("pressed: " + shown.getButton(button).getText());
        ShadowLooper.idleMainLooper();
    }

    private void show(Activity activity) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog != shown && dialog.isShowing()) {
            shown = dialog;
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        String url = shadowOf(((DLEAndroidClientActivity) activity).getWebView()).getLastLoadedUrl();
        if (url != null && !url.equals(loaded)) {
            loaded = url;
            System.out.println("page: " + url);
        }
    }
}
