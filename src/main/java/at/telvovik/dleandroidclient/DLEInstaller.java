/*
 * Checks a server for a newer app version and, when one exists, downloads a zip, extracts it into
 * a destination directory and reports the outcome back to the activity. onPreExecute shows a
 * progress dialog on the UI thread. doInBackground then runs the version request, the download and
 * the extraction, feeding percentages to onProgressUpdate. onPostExecute dismisses the dialog and
 * acts on the InstallResult: it shows an error and restarts, stores the new version and restarts,
 * or loads the start page. The setters must be called before execute, because the background work
 * reads those fields.
 */
package at.telvovik.dleandroidclient;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * The deprecation warning is suppressed because ProgressDialog is a deprecated Android class.
 */
@SuppressWarnings("deprecation")
public class DLEInstaller extends AsyncTask<Void, Integer, DLEInstaller.InstallResult> {
    private static final String TAG = "DLEInstaller";

    /**
     * Supplies strings, preferences and dialogs, and receives loadURL when no update is needed.
     */
    private DLEAndroidClientActivity parentActivity;
    /**
     * Created in onPreExecute and then used by onProgressUpdate and onPostExecute, all on the UI
     * thread.
     */
    private ProgressDialog progressBar;
    /**
     * The prefix to which "/setup/install.brick" and the action parameters are appended.
     */
    private String baseUrl;
    /**
     * The root directory for extraction; resolveEntryFile rejects any entry that resolves outside
     * it.
     */
    private String destination;
    /**
     * The path the download is written to; its parent directories are created first, and the file
     * is deleted once extraction completes.
     */
    private String zipFileName;
    /**
     * Loaded only when the server version is not newer than the stored one.
     */
    private String startPage;
    /**
     * Extra parameters appended after the action with "&"; null means none are added.
     */
    private String queryString;

    public DLEInstaller(DLEAndroidClientActivity parent) {
        super();
        this.parentActivity = parent;
    }


    @Override
    protected InstallResult doInBackground(Void... params) {

        // Starts as RESULT_OK with installed false; each early return overwrites only what it
        // needs.
        InstallResult installResult = new InstallResult();
        try {
            String sParams;
            // For example, a query string "a=1" gives "?WEB:Action=version&a=1".
            if (getQueryString() == null) {
                sParams = "?WEB:Action=version";
            } else {
                sParams = "?WEB:Action=version&" + getQueryString();
            }
            URL url = new URL(getBaseUrl() + "/setup/install.brick" + sParams);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setUseCaches(false);
            urlConn.setRequestMethod("GET");
            // The 10000 ms limit applies only to establishing the connection.
            urlConn.setConnectTimeout(10000);
            urlConn.connect();
            int responseCode = urlConn.getResponseCode();
            // Only 200 and 201 continue; every other status ends the task with the status code
            // appended to the message.
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    break;

                // Blanks the stored "VFDRIVER:UserToken" preference before reporting the error.
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    // Not authorized, clean the token
                    DLEAndroidTools.setPreference(parentActivity, "VFDRIVER:UserToken", "");
                    installResult.setCode(InstallResult.RESULT_ERROR);
                    installResult.setMessage(parentActivity.getString(R.string.dleandroidclient_error_cantCheckAppVersion) + " : " + responseCode);
                    return installResult;

                case HttpURLConnection.HTTP_NOT_FOUND:
                default:
                    installResult.setCode(InstallResult.RESULT_ERROR);
                    installResult.setMessage(parentActivity.getString(R.string.dleandroidclient_error_cantCheckAppVersion) + " : " + responseCode);
                    return installResult;
            }

            // Lecture du résultat
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            StringBuilder stringBuilder = new StringBuilder();

            String line;
            // readLine strips line terminators, so "\n" is re-added; JSON parsing is unaffected
            // either way.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }
            bufferedReader.close();

            String brickResult = stringBuilder.toString();
            JSONObject oBrickResult = new JSONObject(brickResult);
            // appVersion must arrive as a JSON string such as "42"; a numeric value fails the
            // cast, and a non-numeric string fails parseLong, and either exception lands in the
            // catch below.
            long newAppVersion = Long.parseLong((String) oBrickResult.get("appVersion"));

            // Get current app version.
            long appVersion;
            // When no version is stored, -1 is used, so any server version of 0 or more triggers
            // an install.
            String strAppVersion = DLEAndroidTools.getPreference(parentActivity, "VFDRIVER:AppVersion", null);
            if (strAppVersion == null) {
                appVersion = -1;
            } else {
                appVersion = Long.parseLong(strAppVersion);
            }

            // Example: with server 42 and stored 42, nothing is downloaded, code stays OK with
            // installed false, and onPostExecute loads the start page.
            if (newAppVersion <= appVersion) {
                // application is already up to date, nothing to do.
                installResult.setNewAppVersion(appVersion);
                installResult.setInstalled(false);
                installResult.setCode(InstallResult.RESULT_OK);
                return installResult;
            }
            // Recorded here but only persisted by onPostExecute after a successful install.
            installResult.setNewAppVersion(newAppVersion);

            //
            // Nouvelle version disponible, lancement du téléchargement.
            //

            if (getQueryString() == null) {
                sParams = "?WEB:Action=download";
            } else {
                sParams = "?WEB:Action=download&" + getQueryString();
            }

            // The same query string is reused with the action switched to download.
            url = new URL(getBaseUrl() + "/setup/install.brick" + sParams);
            // This connection relies on HttpURLConnection's default GET method and does not change
            // its cache setting.
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setConnectTimeout(10000);
            urlConn.connect();

            responseCode = urlConn.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    break;

                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    // Not authorized, clean the token
                    DLEAndroidTools.setPreference(parentActivity, "VFDRIVER:UserToken", "");
                    installResult.setCode(InstallResult.RESULT_ERROR);
                    // A 401 here reuses the version-check message, while other codes use the
                    // download message.
                    installResult.setMessage(parentActivity.getString(R.string.dleandroidclient_error_cantCheckAppVersion) + " : " + responseCode);
                    return installResult;

                case HttpURLConnection.HTTP_NOT_FOUND:
                default:
                    installResult.setCode(InstallResult.RESULT_ERROR);
                    installResult.setMessage(parentActivity.getString(R.string.dleandroidclient_error_cantDownload) + " : " + responseCode);
                    return installResult;
            }

            // getContentLength returns -1 when the length is unknown; in that case no progress is
            // published.
            int lengthOfFile = urlConn.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream(), 8192);

            File zipFile = new File(getZipFileName());
            // mkdirs returns false when the directory already exists, so success is judged by
            // existence instead.
            zipFile.getParentFile().mkdirs();
            if (!zipFile.getParentFile().exists()) {
                input.close();
                installResult.setCode(InstallResult.RESULT_ERROR);
                installResult.setMessage(parentActivity.getString(R.string.dleandroidclient_error_cantCreateDirectory));
                return installResult;
            }
            OutputStream output = new FileOutputStream(zipFile);

            byte data[] = new byte[1024];

            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                // After this onProgressUpdate will be called
                if (lengthOfFile > 0) {
                    // total is a long, so total * 100 cannot overflow; for example, 512000 of
                    // 1024000 bytes gives 50.
                    publishProgress((int) ((total * 100) / lengthOfFile));
                }

                // writing data to file
                output.write(data, 0, count);

            }

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();

            // unzip File here
            ZipFile zip = new ZipFile(zipFile);
            Enumeration<? extends ZipEntry> entries =  zip.entries();

            while (entries.hasMoreElements()) {
                unzipEntry(zip,  entries.nextElement(), getDestination());
            }
            zip.close();
            // Reached only if every entry was extracted; after an exception the zip file is left
            // in place.
            zipFile.delete();
        } catch (Exception e) {
            Log.e(TAG, parentActivity.getString(R.string.dleandroidclient_error_cantDownload), e);
            installResult.setCode(InstallResult.RESULT_ERROR);
            installResult.setMessage(parentActivity.getString(R.string.dleandroidclient_error_cantDownload) + " : " + e.getMessage());
            return installResult;
        }
        // Set only after download and extraction both succeed.
        installResult.setInstalled(true);
        installResult.setCode(InstallResult.RESULT_OK);
        return installResult;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Built before doInBackground starts. Non-cancelable, and the horizontal style with max
        // 100 matches the percentages published during download.
        progressBar = new ProgressDialog(parentActivity);
        progressBar.setMessage(parentActivity.getString(R.string.dleandroidclient_message_setup));
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setCancelable(false);
        progressBar.show();
    }

    @Override
    protected void onPostExecute(final InstallResult installResult) {
        super.onPostExecute(installResult);
        // Guarded so onPostExecute does not dismiss a dialog that is no longer showing.
        if (progressBar.isShowing()) {
            progressBar.dismiss();
        }
        // The three branches are exclusive: error, installed, or up to date. The first two restart
        // the activity when their popup is clicked.
        if (installResult.getCode() == InstallResult.RESULT_ERROR) {
            DLEAndroidTools.popupMessage(parentActivity, parentActivity.getString(R.string.dleandroidclient_error), installResult.getMessage(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Restart app
                    DLEAndroidTools.restartActivity(parentActivity);
                }
            });
        }
        if (installResult.getCode() == InstallResult.RESULT_OK && installResult.hasInstalled()) {
            // Stored as a string, for example "42", so the next run's comparison skips the
            // download.
            DLEAndroidTools.setPreference(parentActivity, "VFDRIVER:AppVersion", "" + installResult.getNewAppVersion());
            DLEAndroidTools.popupMessage(parentActivity, parentActivity.getString(R.string.dleandroidclient_message_newAppVersion_title), parentActivity.getString(R.string.dleandroidclient_message_newAppVersion_text), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Restart app
                    DLEAndroidTools.restartActivity(parentActivity);
                }
            });
        }
        if (installResult.getCode() == InstallResult.RESULT_OK && !installResult.hasInstalled()) {
            parentActivity.loadURL(getStartPage());
        }

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // setting progress percentage
        progressBar.setProgress(progress[0]);
    }

    /**
     * Unzips the specified entry to the specified destination directory.
     * Creates necessary directories
     *
     * @param zipfile 	source zip file
     * @param entry 	zip file entry
     * @param outputDir output directory
     */
    private void unzipEntry(ZipFile zipfile, ZipEntry entry,
                            String outputDir) throws IOException {

        // Directory entries go through the same containment check as files.
        if (entry.isDirectory()) {
            createDir(resolveEntryFile(outputDir, entry.getName()));
            return;
        }

        File outputFile = resolveEntryFile(outputDir, entry.getName());
        // Parents are created even when the zip has no directory entry for them, or lists it
        // later.
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }
        Log.v(TAG, "Extracting: " + entry);
        BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

        try {
            byte[] buf = new byte[4096];
            int bufferSize;
            while ( (bufferSize = inputStream.read(buf)) != -1) {
                // write contents
                outputStream.write(buf, 0, bufferSize);
            }
        } finally {
            // The output is closed first so its buffer is flushed to the file, and both streams
            // close even if a read or write fails.
            outputStream.close();
            inputStream.close();
        }
    }



    /**
     * Resolves a zip entry name against the output directory and makes sure
     * the result lies within that directory.
     *
     * @param outputDir output directory
     * @param name      zip entry name
     * @return the file for the entry
     */
    private File resolveEntryFile(String outputDir, String name) throws IOException {
        // Example: with destination "/d/www", the entry "../x" resolves canonically to "/d/x",
        // which fails the prefix test and throws.
        File entryFile = new File(outputDir, name);
        String basePath = new File(outputDir, "").getCanonicalPath();
        String entryPath = entryFile.getCanonicalPath();
        // Adding the separator keeps a sibling such as "/d/wwwx" from matching "/d/www". A path
        // equal to the base itself is allowed.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!entryPath.equals(basePath) && !entryPath.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + name);
        }
        // Returns the uncanonicalized file; only the check uses canonical paths.
        return entryFile;
    }

    /**
     * Creates the specified directory
     *
     * @param dir directory to create
     */
    private void createDir(File dir) {
        // Returns early for an existing directory. A mkdirs failure throws a RuntimeException,
        // which doInBackground's catch turns into RESULT_ERROR.
        if(dir.exists()) {
            return;
        }
        Log.v(TAG, "Creating dir " + dir.getName());
        if(!dir.mkdirs()) throw new RuntimeException("Can not create dir " + dir);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getZipFileName() {
        return zipFileName;
    }

    public void setZipFileName(String zipFileName) {
        this.zipFileName = zipFileName;
    }

    public String getStartPage() {
        return startPage;
    }

    public void setStartPage(String startPage) {
        this.startPage = startPage;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    /**
     * Result class for the install method.
     */
    public class InstallResult {
        /**
         * Only these two codes are set by the task; onPostExecute compares the code against them.
         */
        public static final int	RESULT_OK			=  0;
        public static final int	RESULT_ERROR		= -1;

        /**
         * Defaults are OK, version 0 and not installed. message stays null unless an error path
         * sets it.
         */
        int	code				= RESULT_OK;
        long	newAppVersion		= 0;
        boolean installed		= false;
        String message;

        public int getCode() {
            return code;
        }
        public void setCode(int code) {
            this.code = code;
        }
        public long getNewAppVersion() {
            return newAppVersion;
        }
        public void setNewAppVersion(long newAppVersion) {
            this.newAppVersion = newAppVersion;
        }
        public boolean hasInstalled() {
            return installed;
        }
        public void setInstalled(boolean installed) {
            this.installed = installed;
        }
        public String getMessage() {
            return message;
        }
        public void setMessage(String message) {
            this.message = message;
        }

    }
}
