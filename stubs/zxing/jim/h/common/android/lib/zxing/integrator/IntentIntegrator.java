/*
 * Stand-in for the camera barcode-scanner library jim.h.common.android.lib.zxing, which no registry
 * serves: only the members the app calls. It drives no camera: initiateScan asks for a scan by
 * intent, and the scanned text comes back in the result's SCAN_RESULT extra.
 */
package jim.h.common.android.lib.zxing.integrator;

import android.app.Activity;
import android.content.Intent;

import jim.h.common.android.lib.zxing.config.ZXingLibConfig;

public final class IntentIntegrator {

    public static final int REQUEST_CODE = 195543262;
    public static final String ACTION_SCAN = "jim.h.common.android.lib.zxing.SCAN";
    public static final String EXTRA_RESULT = "SCAN_RESULT";

    private IntentIntegrator() {
    }

    public static void initiateScan(Activity activity, ZXingLibConfig config) {
        activity.startActivityForResult(new Intent(ACTION_SCAN), REQUEST_CODE);
    }

    /**
     * The scan's result for the scan's request code, with null contents when nothing was scanned;
     * null for any other request code.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode == Activity.RESULT_OK && intent != null) {
            return new IntentResult(intent.getStringExtra(EXTRA_RESULT));
        }
        return new IntentResult(null);
    }
}
