/*
 * Starts the launcher once and checks three things: the bridge is registered on its WebView under
 * the shared name, JavaScript and file access are on, and the installer's task ends in the error
 * popup because no server is chosen.
 */
package at.telvovik.dleandroidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DLEAndroidClientActivityTest {

    @Test
    public void startRegistersTheBridgeAndRunsTheInstaller() {
        // Runs the installer task on this thread, so its outcome exists before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DLEAndroidClientActivity activity = Robolectric.buildActivity(DLEAndroidClientActivity.class).setup().get();
        // Drains the main looper so that posted work, such as showing the popup, runs first.
        ShadowLooper.idleMainLooper();

        Object bridge = shadowOf(activity.getWebView()).getJavascriptInterface(DLEAndroidClientActivity.JAVASCRIPT_INTERFACE_NAME);
        assertTrue(bridge instanceof DLEJavaScriptInterface);
        assertTrue(activity.getWebView().getSettings().getJavaScriptEnabled());
        assertTrue(activity.getWebView().getSettings().getAllowFileAccess());
        // No server is chosen yet, so the installer ends in its error popup.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dleandroidclient_error), shadowOf(dialog).getTitle().toString());
    }
}
