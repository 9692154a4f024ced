/*
 * Stand-in for the camera barcode-scanner library jim.h.common.android.lib.zxing, which no registry
 * serves: only the members the app calls. The scanner's settings; the app sets none.
 */
package jim.h.common.android.lib.zxing.config;

public class ZXingLibConfig {
}
