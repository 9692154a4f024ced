/*
 * Shows the app's settings screen, optionally guarded by a stored password. If a password is set,
 * onCreate prompts for it and builds the screen only on a match; if none is set, it builds the
 * screen at once. Building the screen loads the preference layout into the shared named preference
 * file and fills the base-URL list from a JSON object saved earlier under the choices key.
 * Pressing Back relaunches the app's launch activity instead of simply closing this screen.
 */
package at.telvovik.dleandroidclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DLEAndroidSettingsActivity extends PreferenceActivity {


    /**
     * Each key is the preference file name plus a suffix, e.g. "DLEAndroidClient_baseUrl".
     */
    public static final String SETTINGS_BASE_URL_PREFERENCE = DLEAndroidTools.PREFERENCE_FILE_NAME+"_baseUrl";
    public static final String SETTINGS_PASSWORD_PREFERENCE = DLEAndroidTools.PREFERENCE_FILE_NAME+"_settings_password";
    public static final String SETTINGS_BASE_URL_CHOICES = DLEAndroidTools.PREFERENCE_FILE_NAME+"_settings_Choices";

    /**
     * Unlike the three keys above, DLEAndroidTools reads and writes these two in the default
     * shared preferences, not in the named file.
     */
    public static final String SETTINGS_LOCATION_INTERVAL_PROPERTY = DLEAndroidTools.PREFERENCE_FILE_NAME+"_LocationInterval";
    public static final String SETTINGS_LOCATION_DISTANCE_PROPERTY = DLEAndroidTools.PREFERENCE_FILE_NAME+"_LocationDistance";

    private final Activity activity = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String password = DLEAndroidTools.getPreference(this,SETTINGS_PASSWORD_PREFERENCE,null);
        // A missing or empty password skips the prompt. A wrong entry or Cancel finishes the
        // activity without ever calling init.
        if (password != null && password.length() > 0){
            DLEAndroidTools.promptPassword(this, getString(R.string.dleandroidclient_label_passwordTitle), getString(R.string.dleandroidclient_label_password), password, new DLEAndroidTools.PasswordResultListener() {
                @Override
                public void passwordResult(boolean result) {
                    if (!result){
                        activity.finish();
                    } else {
                        init();
                    }
                }
            });
        } else {
            init();
        }
    }

    @Override
    public void onBackPressed() {
        // If the launch activity is already in the task, CLEAR_TOP closes the activities above it,
        // this settings screen included, instead of stacking a new copy.
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    private void init(){
        // The list persists its choice where DLEAndroidTools.getPreference reads it.
        getPreferenceManager().setSharedPreferencesName(DLEAndroidTools.PREFERENCE_FILE_NAME);
        addPreferencesFromResource(R.xml.settings);

        ListPreference baseUrlPreference = (ListPreference)findPreference(SETTINGS_BASE_URL_PREFERENCE);
        try {

            // The stored value must be a JSON object with "labels", "values" and "defaultValue".
            // The "{}" default has none of them, so getJSONArray throws and the failure surfaces
            // as the RuntimeException below.
            String jsonString = DLEAndroidTools.getPreference(this,SETTINGS_BASE_URL_CHOICES,"{}");
            JSONObject choices = new JSONObject(jsonString);
            JSONArray jsonLabels = choices.getJSONArray("labels");
            JSONArray jsonValues = choices.getJSONArray("values");
            String defaultValue = choices.getString("defaultValue");
            // The list shows labels[i] and saves values[i], pairing the two arrays by index.
            CharSequence[] labels = new CharSequence[jsonLabels.length()];
            for (int i = 0;i < jsonLabels.length();i++) {
                labels[i] = jsonLabels.getString(i);
            }
            CharSequence[] values = new CharSequence[jsonValues.length()];
            for (int i = 0; i < jsonValues.length(); i++) {
                values[i] = jsonValues.getString(i);
            }

            baseUrlPreference.setEntries(labels);
            baseUrlPreference.setEntryValues(values);
            baseUrlPreference.setDefaultValue(defaultValue);
        } catch (JSONException e){
            throw new RuntimeException(e);
        }
    }
}
