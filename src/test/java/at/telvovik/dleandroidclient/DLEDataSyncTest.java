/*
 * Exercises the upload path end to end. Data passed to the bridge's sendBatchData is saved as .dta
 * files in dtaout, and startDataSyncWorker enqueues the unique DLEDataSyncWorker. The worker sends
 * each file to a local stub server with the method, URL and params stored under SyncProperties.
 * Setup swaps in a WorkManager that runs work synchronously, reports a validated internet network,
 * and starts the launcher to get the bridge. The alarm tests cover the other entry: a scheduled or
 * connectivity-triggered alarm starts DLEDataSyncIntentService.
 */
package at.telvovik.dleandroidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.startup.InitializationProvider;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DLEDataSyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Shadows of these system services let the tests set the network state and inspect scheduled
     * alarms.
     */
    private final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private DLEServer server;
    private DLEJavaScriptInterface bridge;

    @Before
    public void startWorkManagerAndTheLauncher() throws Exception {
        // The host's part: a device creates the manifest's InitializationProvider, which starts
        // WorkManager. This test then takes a fresh one that runs work at once on this thread.
        Robolectric.setupContentProvider(InitializationProvider.class, "at.telvovik.dleandroidclient.androidx-startup");
        // Direct executors run both WorkManager's internal tasks and the work itself on the
        // calling thread, so state can be queried right after idling the main looper.
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // setDelegate makes WorkManager.getInstance return this instance; stop clears it again so
        // the next test builds its own.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));

        // The active network as a device reports it: with internet, validated.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        // Uploads accepted by the stub server are stored under stored, where the tests read
        // upload-1.json and upload-2.json.
        server = new DLEServer(0, new File("stubs/server/www"), tmp.newFolder("stored"), null, "1");
        // Runs the launcher's installer task synchronously, so setup completes before any test
        // begins.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DLEAndroidClientActivity activity = Robolectric.setupActivity(DLEAndroidClientActivity.class);
        bridge = (DLEJavaScriptInterface) shadowOf(activity.getWebView()).getJavascriptInterface(DLEAndroidClientActivity.JAVASCRIPT_INTERFACE_NAME);
    }

    @After
    public void stop() {
        WorkManagerImpl.setDelegate(null);
        server.stop();
    }

    private File[] outgoing() {
        // listFiles gives null while dtaout does not exist yet. That case becomes an empty array,
        // so counts work before any data is sent.
        File[] files = new File(context.getFilesDir(), "dtaout").listFiles();
        return files == null ? new File[0] : files;
    }

    private void configureSync() {
        // The timeouts are strings in this JSON. params become the query string, which gives the
        // request line PUT /upload?client=c1.
        DLEAndroidTools.setPreference(context, "SyncProperties", "{\"url\":\"" + server.getBaseUrl() + "/upload\",\"params\":{\"client\":\"c1\"},"
                + "\"method\":\"PUT\",\"connectTimeout\":\"5000\",\"readTimeout\":\"5000\"}");
    }

    private WorkInfo syncWork() throws Exception {
        // The unique work is named after the worker class, and the last WorkInfo in the list is
        // taken as the current run.
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(DLEDataSyncWorker.class.getName()).get();
        return work.get(work.size() - 1);
    }

    @Test
    public void batchDataIsUploadedOldestFirstAndDeleted() throws Exception {
        configureSync();
        bridge.sendBatchData("{\"n\":\"newer\"}");
        // The short pause gives the two files different names of 17 digits each. The loop below
        // then sets the modification times so that the older content gets 1,000,000 ms and the
        // newer gets 2,000,000 ms.
        Thread.sleep(5);
        bridge.sendBatchData("{\"n\":\"older\"}");
        File[] files = outgoing();
        assertEquals(2, files.length);
        for (File file : files) {
            assertTrue(file.getName().matches("\\d{17}\\.dta"));
            // Upload order must follow these times rather than creation order: older is sent first
            // and stored as upload-1.json, newer second as upload-2.json.
            file.setLastModified(Files.readString(file.toPath()).contains("older") ? 1_000_000 : 2_000_000);
        }

        bridge.startDataSyncWorker("{}");
        ShadowLooper.idleMainLooper();

        assertEquals(WorkInfo.State.SUCCEEDED, syncWork().getState());
        // Each uploaded file is deleted, which leaves dtaout empty, and the work ends as
        // SUCCEEDED.
        assertEquals(0, outgoing().length);
        assertEquals(List.of("PUT /upload?client=c1", "PUT /upload?client=c1"), server.getRequests());
        assertEquals("{\"n\":\"older\"}", Files.readString(tmp.getRoot().toPath().resolve("stored/upload-1.json")));
        assertEquals("{\"n\":\"newer\"}", Files.readString(tmp.getRoot().toPath().resolve("stored/upload-2.json")));
    }

    @Test
    public void aRefusedUploadKeepsTheFileAndRetries() throws Exception {
        configureSync();
        // The stub server refuses a body that is not JSON. Exactly one request is made, the file
        // stays, and the work returns to ENQUEUED after one run attempt.
        bridge.sendBatchData("not JSON");
        bridge.startDataSyncWorker("{}");
        ShadowLooper.idleMainLooper();

        assertEquals(1, server.getRequests().size());
        assertEquals(1, outgoing().length);
        assertEquals(WorkInfo.State.ENQUEUED, syncWork().getState());
        assertEquals(1, syncWork().getRunAttemptCount());
    }

    @Test
    public void withoutConfigTheFileIsKeptAndRetried() throws Exception {
        // No SyncProperties is stored here, so no upload can be made. The file is kept and the
        // work returns to ENQUEUED for a retry.
        bridge.sendBatchData("{}");
        bridge.startDataSyncWorker("{}");
        ShadowLooper.idleMainLooper();

        assertEquals(1, outgoing().length);
        assertEquals(WorkInfo.State.ENQUEUED, syncWork().getState());
        assertEquals(1, syncWork().getRunAttemptCount());
    }

    @Test
    public void scheduledSyncArmsEnqueuesAndCancels() throws Exception {
        // With a 15-minute period, the RTC_WAKEUP alarm must fire between 15 minutes after before
        // and 15 minutes after the current time.
        DLEAndroidTools.setSyncEveryMinutes(context, 15);
        long before = System.currentTimeMillis();
        DLEAndroidTools.startSyncDataService(context);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 15 * 60 * 1000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 15 * 60 * 1000);
        Intent run = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DLEDataSyncIntentService.class.getName(), run.getComponent().getClassName());

        // The alarm's run without a network only re-arms; with one it also enqueues the worker.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The earlier network info is kept in network so it can be restored; with null set, the
        // service sees no network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Calling onHandleIntent on the built service runs the alarm's job on this thread. The
        // unique work list stays empty, and one alarm remains scheduled.
        Robolectric.buildService(DLEDataSyncIntentService.class, run).create().get().onHandleIntent(run);
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork(DLEDataSyncWorker.class.getName()).get().isEmpty());
        assertEquals(1, alarms.getScheduledAlarms().size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // A second run still leaves a single alarm, so re-arming is expected to replace the
        // earlier alarm rather than add another one.
        Robolectric.buildService(DLEDataSyncIntentService.class, run).create().get().onHandleIntent(run);
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork(DLEDataSyncWorker.class.getName()).get().size());
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Stopping cancels the alarm, so no alarm is left scheduled.
        DLEAndroidTools.stopSyncDataService(context);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void connectivityBroadcastSetsTheRepeatingSyncAlarm() {
        // A connectivity change broadcast is expected to arm a repeating alarm with a period of
        // 60,000 ms, one minute, that starts the sync service.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(60 * 1000, alarm.getIntervalMs());
        assertEquals(DLEDataSyncIntentService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
