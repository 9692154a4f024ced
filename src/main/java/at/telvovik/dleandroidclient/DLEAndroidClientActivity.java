/*
 * Hosts the installed web app in a WebView and exposes a DLEJavaScriptInterface to the page's
 * scripts under JAVASCRIPT_INTERFACE_NAME. onCreate builds the view and the bridge and seeds the
 * base-URL choices for the settings screen. It then gives DLEInstaller the stored base URL, the
 * target folder, the zip path, the start page and an optional token, and runs it. Activity results
 * are passed on to the bridge, and the bridge works back through the callback map, getWebView and
 * loadURL.
 */
package at.telvovik.dleandroidclient;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * The launcher: a WebView with the JavaScript bridge, showing the web app that DLEInstaller
 * installs from the base URL chosen in the settings screen.
 */
public class DLEAndroidClientActivity extends Activity {

    /**
     * Page scripts reach the bridge under this global name, and the tests look the bridge up on
     * the WebView by the same name.
     */
    public static final String JAVASCRIPT_INTERFACE_NAME = "DLEAndroidClient";

    public Uri capturedImageURI;
    /**
     * Keys are names chosen by the caller. A second put under the same name replaces the first,
     * and get returns null for a name never set or already removed.
     */
    private final Map<String, String> callbackMethods = new HashMap<>();
    private WebView webView;
    private DLEJavaScriptInterface javaScriptInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLEAndroidTools.setMainActivity(DLEAndroidClientActivity.class);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The installed web app is a file under the app's folder; from target 30 on this is off by default.
        webView.getSettings().setAllowFileAccess(true);
        javaScriptInterface = new DLEJavaScriptInterface(this, webView);
        // Notifications built by the bridge reopen this activity and use this icon as their small
        // icon, as the notification test expects.
        javaScriptInterface.configureNotifications(DLEAndroidClientActivity.class, R.drawable.zxinglib_icon);
        webView.addJavascriptInterface(javaScriptInterface, JAVASCRIPT_INTERFACE_NAME);
        setContentView(webView);

        // The settings screen needs choices; the page may replace these through setPreference.
        if (DLEAndroidTools.getPreference(this, DLEAndroidSettingsActivity.SETTINGS_BASE_URL_CHOICES, null) == null) {
            DLEAndroidTools.setPreference(this, DLEAndroidSettingsActivity.SETTINGS_BASE_URL_CHOICES, getString(R.string.dleandroidclient_settings_default_choices));
        }

        String destination = getFilesDir() + "/www";
        DLEInstaller installer = new DLEInstaller(this);
        // Both preferences are read at each start. With no base URL chosen yet, the installer ends
        // in its error popup, whose neutral button opens the settings screen.
        installer.setBaseUrl(DLEAndroidTools.getPreference(this, DLEAndroidSettingsActivity.SETTINGS_BASE_URL_PREFERENCE, null));
        installer.setDestination(destination);
        installer.setZipFileName(getCacheDir() + "/app.zip");
        installer.setStartPage("file://" + destination + "/index.html");
        String token = DLEAndroidTools.getPreference(this, "VFDRIVER:UserToken", "");
        // The default empty token adds no query. Otherwise the token is percent-encoded, so "old
        // token" is sent as token=old%20token.
        if (token.length() > 0) {
            installer.setQueryString("token=" + Uri.encode(token));
        }
        // The installer runs as an asynchronous task, so onCreate returns before installation
        // ends; the tests run it synchronously to see its outcome.
        installer.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The bridge starts the scan, the camera and the file chooser for results from this
        // activity, so their results reach it only through this forward.
        javaScriptInterface.onActivityResult(requestCode, resultCode, data);
    }

    public String getCallbackMethod(String name) {
        return callbackMethods.get(name);
    }

    public void setCallbackMethod(String name, String method) {
        callbackMethods.put(name, method);
    }

    public void removeCallbackMethod(String name) {
        callbackMethods.remove(name);
    }

    public boolean isNetworkAvailable() {
        return DLEAndroidTools.isNetworkAvailable(this);
    }

    public WebView getWebView() {
        return webView;
    }

    public void loadURL(String url) {
        webView.loadUrl(url);
    }
}
