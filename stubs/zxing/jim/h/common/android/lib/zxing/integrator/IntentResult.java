/*
 * Stand-in for the camera barcode-scanner library jim.h.common.android.lib.zxing, which no registry
 * serves: only the members the app calls. One scan's result.
 */
package jim.h.common.android.lib.zxing.integrator;

public final class IntentResult {

    private final String contents;

    IntentResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
