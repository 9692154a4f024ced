/*
 * When a connectivity broadcast arrives and the network is available, schedules
 * DLEDataSyncIntentService to run at once and then every 60 seconds, waking the device.
 */
package at.telvovik.dleandroidclient;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class DLENetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (DLEAndroidTools.isNetworkAvailable(context)) {
            Intent intentIntentService = new Intent(context, DLEDataSyncIntentService.class);
            PendingIntent pendingIntentIntentService = PendingIntent.getService(context, 0, intentIntentService, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Request code 0 and an equal intent give the same PendingIntent each time, so later
            // broadcasts replace this one alarm instead of adding more.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 60 * 1000, pendingIntentIntentService);
        }
    }
}
