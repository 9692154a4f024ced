/*
 * Covers the settings screen. Its base-URL list is filled from the JSON stored under the choices
 * key, and an optional password prompt decides whether the list appears or the screen closes. The
 * URL picked there goes back to the launcher, whose installer must query that server first.
 * Preferences are shared through the application context, so each test stores what the screen
 * reads before starting it.
 */
package at.telvovik.dleandroidclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.widget.EditText;

import java.io.File;

import dleserver.DLEServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DLEAndroidSettingsActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Stores two entries in the labels, values and defaultValue shape that the screen reads. The
     * given URL comes first and is also the default; the second entry points at port 1 of the
     * local host.
     */
    private void storeChoices(String url) {
        DLEAndroidTools.setPreference(context, DLEAndroidSettingsActivity.SETTINGS_BASE_URL_CHOICES,
                "{\"labels\":[\"Test\",\"Other\"],\"values\":[\"" + url + "\",\"http://127.0.0.1:1\"],\"defaultValue\":\"" + url + "\"}");
    }

    /**
     * Returns null while the screen still waits for the password, which answerPassword checks.
     */
    private static ListPreference list(DLEAndroidSettingsActivity settings) {
        return (ListPreference) settings.findPreference(DLEAndroidSettingsActivity.SETTINGS_BASE_URL_PREFERENCE);
    }

    @Test
    public void theListHoldsTheStoredChoices() {
        storeChoices("http://127.0.0.1:2");
        ListPreference list = list(Robolectric.setupActivity(DLEAndroidSettingsActivity.class));

        assertArrayEquals(new CharSequence[] {"Test", "Other"}, list.getEntries());
        assertArrayEquals(new CharSequence[] {"http://127.0.0.1:2", "http://127.0.0.1:1"}, list.getEntryValues());
    }

    @Test
    public void thePasswordGuardsTheList() {
        storeChoices("http://127.0.0.1:2");
        DLEAndroidTools.setPreference(context, DLEAndroidSettingsActivity.SETTINGS_PASSWORD_PREFERENCE, "pw");

        // A wrong entry with OK closes the screen, and so does the right entry with cancel. Only
        // the right entry with OK keeps the screen open and shows both list entries.
        assertTrue(answerPassword("wrong", DialogInterface.BUTTON_POSITIVE).isFinishing());
        assertTrue(answerPassword("pw", DialogInterface.BUTTON_NEGATIVE).isFinishing());
        DLEAndroidSettingsActivity right = answerPassword("pw", DialogInterface.BUTTON_POSITIVE);
        assertFalse(right.isFinishing());
        assertEquals(2, list(right).getEntries().length);
    }

    /**
     * Opens a fresh screen, types the entry into the prompt's text field and presses the given
     * button. It then drains the main looper so that the effect of the dismissal is visible.
     */
    private static DLEAndroidSettingsActivity answerPassword(String entry, int button) {
        DLEAndroidSettingsActivity settings = Robolectric.setupActivity(DLEAndroidSettingsActivity.class);
        assertNull(list(settings));
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(prompt).getView()).setText(entry);
        prompt.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    @Test
    public void thePickedUrlIsTheOneTheInstallerAsks() throws Exception {
        // Port 0 lets the stub server pick a free port, so its base URL is read back rather than
        // fixed.
        DLEServer server = new DLEServer(0, new File("stubs/server/www"), tmp.newFolder(), null, "1");
        try {
            storeChoices("http://127.0.0.1:1");
            DLEAndroidSettingsActivity settings = Robolectric.setupActivity(DLEAndroidSettingsActivity.class);
            // Overrides the stored default of port 1, so any request reaching the stub server can
            // only come from this pick.
            list(settings).setValue(server.getBaseUrl());
            // Leaving the screen is expected to start the launcher again, and that intent is
            // replayed below to build it.
            settings.onBackPressed();

            Intent back = shadowOf(settings).getNextStartedActivity();
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            Robolectric.buildActivity(DLEAndroidClientActivity.class, back).setup();

            // The first request the stub server records must be the installer's version query.
            assertEquals("GET /setup/install.brick?WEB:Action=version", server.getRequests().get(0));
        } finally {
            server.stop();
        }
    }
}
