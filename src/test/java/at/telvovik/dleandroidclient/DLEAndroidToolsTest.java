/*
 * Checks these DLEAndroidTools helpers: language choice from the locale and a stored preference,
 * JSON-to-query encoding, location setting defaults, and reading a text file. assertNotOpen, which
 * the bridge tests also use, proves a file was released by scanning this process's open
 * descriptors.
 */
package at.telvovik.dleandroidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DLEAndroidToolsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Captured at construction so that restoreLocale can undo each test's setDefault. The default
     * locale is JVM-wide and would otherwise leak into later tests.
     */
    private final Locale deviceLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(deviceLocale);
    }

    @Test
    public void getLanguageKeepsEnglishOrGermanElseStoresEnglish() {
        Locale.setDefault(Locale.GERMAN);
        assertEquals("de", DLEAndroidTools.getLanguage(context));
        Locale.setDefault(Locale.FRENCH);
        // The locale is now French, yet the answer stays de, so the first call's result is
        // expected to persist rather than follow the locale.
        assertEquals("de", DLEAndroidTools.getLanguage(context));

        // Storing NOTSET makes the next call fall back to en and write en back into the
        // preference.
        DLEAndroidTools.setPreference(context, "VFDRIVER:Language", "NOTSET");
        assertEquals("en", DLEAndroidTools.getLanguage(context));
        assertEquals("en", DLEAndroidTools.getPreference(context, "VFDRIVER:Language", null));
    }

    @Test
    public void getQueryEncodesEachPair() throws Exception {
        // Uses form encoding: the space becomes +, and & and = inside a value are escaped so they
        // cannot split pairs. An empty object gives an empty string.
        assertEquals("a=x+y&b=%26%3D", DLEAndroidTools.getQuery(new JSONObject("{\"a\":\"x y\",\"b\":\"&=\"}")));
        assertEquals("", DLEAndroidTools.getQuery(new JSONObject()));
    }

    @Test
    public void locationSettingsHaveDefaults() {
        // Unset, the interval reads -1 and the distance reads 50; values written afterwards read
        // back unchanged.
        assertEquals(-1, DLEAndroidTools.getLocationInterval(context));
        assertEquals(50, DLEAndroidTools.getLocationDistance(context), 0);
        DLEAndroidTools.setLocationInterval(context, 30000);
        DLEAndroidTools.setLocationDistance(context, 10);
        assertEquals(30000, DLEAndroidTools.getLocationInterval(context));
        assertEquals(10, DLEAndroidTools.getLocationDistance(context), 0);
    }

    @Test
    public void readTextFileLeavesNoFileOpen() throws Exception {
        File file = new File(context.getFilesDir(), "read.dta");
        DLEAndroidTools.writeTextFile(file, "{\"a\":1}");
        assertEquals("{\"a\":1}", DLEAndroidTools.readTextFile(file));
        assertNotOpen(file);
    }

    /** Fails while any descriptor of this process still points at the file (Linux). */
    static void assertNotOpen(File file) throws IOException {
        // Resolved to its real path because the descriptor links under /proc/self/fd point at real
        // paths.
        Path path = file.toPath().toRealPath();
        try (DirectoryStream<Path> openFiles = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path openFile : openFiles) {
                try {
                    // A descriptor listed by the stream can be closed before its link is read;
                    // such entries are skipped.
                    assertNotEquals(path, Files.readSymbolicLink(openFile));
                } catch (IOException closedMeanwhile) {
                }
            }
        }
    }
}
