/*
 * Keeps the login, subscription, download and relay state that the app's screens and services
 * share, and stores the login and subscription part in the "app" object of Damma.json under the
 * external files dir. The json files are first copied from the bundled assets, then always read
 * and rewritten whole: each Modify method loads the current text, changes a few keys and saves the
 * full object back, synchronized on this object so two writers don't interleave. The download
 * fields describe the package being fetched, and once its zip has unpacked,
 * Modify_PackageDownloadedEntry or Modify_AssetsDownloadedEntry marks it downloaded in the
 * subject's json or in Damma.json. checkForNewDammaUpdate compares the version in the unpacked
 * meta Damma.json with this build's version name.
 */
package ca.quanebex.damma;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State shared by the screens, the download service and the game's relay timer, saved in the
 * "app" object of Damma.json in the external files dir.
 */
public class GlobalsLib extends Application {

    public enum PurchaseType { none, monthly, yearly }

    // index 0 is refreshed from the assets at every start, index 1 is Damma.json, then subjects
    public static final List<String> jsonFilesList = Arrays.asList("Subjects.json", "Damma.json", "math.json");
    /**
     * An empty fixed-size list, so adding to it throws UnsupportedOperationException.
     */
    public static final List<String> dbFilesList = Arrays.asList();

    public final String version_android = BuildConfig.VERSION_NAME;
    public final List<String> skuList = Arrays.asList("damma_annual", "damma_monthly");
    public PurchaseType purchaseType = PurchaseType.none;
    public Context context;

    // login and subscription
    public volatile boolean loggedIn, subscribed;
    /**
     * These defaults stay in place when init can't read Damma.json, and also for every field after
     * the first key that init finds missing.
     */
    public volatile String email = "", user_account = "", subscribe_type = "none", subscription_id = "",
            subscription_date = "", subscription_expiry_date = "";

    // relay flags answered by Damma's timer
    public volatile boolean stopYoyoAppTimer, stopYoyoAppTimerWithError, stopYoyoAppSubscriptionTimer,
            stopYoyoAppLoginTimer, setSelectLevelTimer, open_selectGrade_scene, gotoSubscription,
            newDammaVersion, canPlayMusic, copyingFiles;

    // download queue and the current download
    public final List<DownloadRecord> downloadList = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists let the service iterate while the relay adds entries, without a
     * ConcurrentModificationException; each add copies the whole array.
     */
    public final List<JSONArray> undownloadList = new CopyOnWriteArrayList<>();
    public volatile boolean downloading, undownloading, serviceIsActive;
    public volatile int downloadCounter;
    public volatile double downloadProgress;
    public volatile String downloadMsg = "";
    /**
     * level is zero-based: Modify_PackageDownloadedEntry looks the package up under
     * grade_<level+1>, and Get_Current_Package_Title shows packageIndex + 1.
     */
    public volatile int id, level, packageIndex;
    public volatile boolean free, download_json_zip_file, modify_in_Damma_json;
    /**
     * version is written into the package or asset entry when it is marked downloaded.
     */
    public volatile double version, package_size, package_zip_size;
    /**
     * subject_json_filename names the file Modify_PackageDownloadedEntry edits, and
     * download_subject_name is the key under app.assets that Modify_AssetsDownloadedEntry edits.
     */
    public volatile String url = "", subject = "", gradeName = "", zip_filename = "",
            subject_json_filename = "", download_subject_name = "";

    /**
     * Reads the keys in order with getBoolean and getString, which throw on a missing key, so the
     * first missing key stops the read and the error is only printed. dammaJson supplies the
     * bundled copy when no saved file exists yet.
     */
    public void init(Activity activity) {
        try {
            JSONObject app = new JSONObject(dammaJson()).getJSONObject("app");
            loggedIn = app.getBoolean("loggedIn");
            subscribed = app.getBoolean("subscribed");
            email = app.getString("email");
            user_account = app.getString("user_account");
            subscribe_type = app.getString("subscription_type");
            subscription_id = app.getString("subscription_id");
            subscription_date = app.getString("subscription_date");
            subscription_expiry_date = app.getString("subscription_expiry_date");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The trailing slash lets callers append a relative name such as Resources/Damma.json
     * directly.
     */
    public String externalFilesDir() {
        return getExternalFilesDir(null).getPath() + "/";
    }

    /**
     * Copies an asset when it has no copy yet, or over the old copy when overwrite (a file with no
     * user state) or newVersion (a version update replaces it) is set.
     */
    public synchronized void CopyFromAssetsToExternalFilesDir(String fname, boolean overwrite, boolean newVersion) {
        File file = new File(externalFilesDir() + fname);
        // With overwrite and newVersion both false, an existing copy is kept, so saved login state
        // survives when every json is copied again at start.
        if (file.exists() && !overwrite && !newVersion)
            return;
        try {
            // The asset is opened before the FileOutputStream is made, so a missing asset throws
            // before the old copy is truncated, and the error is only printed.
            copy(getAssets().open(fname), new FileOutputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any read failure, a missing file included, returns an empty string. dammaJson relies on this
     * to fall back to the asset, and new JSONObject on it throws a JSONException that callers
     * catch.
     */
    public String loadJsonFile(String fname) {
        try {
            return readText(new FileInputStream(externalFilesDir() + fname));
        } catch (IOException e) {
            return "";
        }
    }

    public String loadJsonFromAssets(String fname) {
        try {
            return readText(getAssets().open(fname));
        } catch (IOException e) {
            return "";
        }
    }

    public void saveJsonFile(JSONObject json, String fname) {
        // Replaces the whole file with the compact JSON text in UTF-8. The try-with-resources
        // closes the stream even when the write fails.
        try (OutputStream out = new FileOutputStream(externalFilesDir() + fname)) {
            out.write(json.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The in-memory loggedIn and email change first; userID and email_verified are kept only in
     * the file.
     */
    public void ModifyJson_SetLoggedIn(boolean loggedIn, String email, String userID, boolean email_verified) {
        this.loggedIn = loggedIn;
        this.email = email;
        modifyApp("loggedIn", loggedIn, "email", email, "userID", userID, "email_verified", email_verified);
    }

    public void ModifyJson_SetEmailVerified() {
        modifyApp("email_verified", true);
    }

    /**
     * Writes the subscription fields as they stand, so callers set subscribe_type and the others
     * first. The file key subscription_type mirrors the field subscribe_type.
     */
    public void ModifyJson_SetSubscription() {
        subscribed = true;
        modifyApp("subscribed", true, "user_account", user_account, "subscription_id", subscription_id,
                "subscription_type", subscribe_type, "subscription_date", subscription_date,
                "subscription_expiry_date", subscription_expiry_date);
    }

    // keeps the type and id, so the server can still be asked about them
    public void ModifyJson_StopSubscription() {
        subscribed = false;
        modifyApp("subscribed", false);
    }

    /**
     * Each entry is written under destinationDir at its stored path. On the first I/O error this
     * returns false and leaves the entries already extracted in place.
     */
    public boolean unzip(String zip, String destinationDir) {
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(destinationDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // A zip can list files without separate directory entries, so the parent folders
                // are made here.
                file.getParentFile().mkdirs();
                copy(zipFile.getInputStream(entry), new FileOutputStream(file));
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * For level 0 and id 1 this finds app.grades[..].grade_1 and the package there whose id is 1,
     * then sets downloaded true and the current version. An unreadable file or an unknown id
     * throws JSONException, which is printed, and nothing is saved.
     */
    public synchronized void Modify_PackageDownloadedEntry() {
        try {
            JSONObject json = new JSONObject(loadJsonFile(subject_json_filename));
            findPackage(json, String.format(Locale.ENGLISH, "grade_%d", level + 1), id)
                    .put("downloaded", true).put("version", version);
            saveJsonFile(json, subject_json_filename);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public synchronized void Modify_AssetsDownloadedEntry() {
        try {
            JSONObject json = new JSONObject(dammaJson());
            json.getJSONObject("app").getJSONObject("assets").getJSONObject(download_subject_name)
                    .put("downloaded", true).put("version", version);
            saveJsonFile(json, "Damma.json");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // the folders that the package's zip unpacked under Resources/<gradeName>/
    public JSONArray getPackageResourceFolders(String json_filename, String gradeName, int package_id) throws JSONException {
        // gradeName is the grade key itself, such as grade_1, unlike the level-based key built in
        // Modify_PackageDownloadedEntry.
        return findPackage(new JSONObject(loadJsonFile(json_filename)), gradeName, package_id).getJSONArray("folders");
    }

    // the meta json zip unpacks into Resources/
    public boolean checkForNewDammaUpdate() {
        // Compares the dot-separated numbers one by one and pads the shorter version with zeros. A
        // remote 1.2.1 against a build of 1.2 gives 0, 0, then 1 - 0 = 1, so true; 1.2 against
        // 1.10 gives 2 - 10, so false; equal versions end the loop and return false. A missing
        // file, a missing key or a non-numeric part also returns false.
        try {
            String[] v = new JSONObject(loadJsonFile("Resources/Damma.json")).getJSONObject("app")
                    .getString("version_android").split("\\.");
            String[] current = version_android.split("\\.");
            for (int i = 0; i < Math.max(v.length, current.length); i++) {
                int d = (i < v.length ? Integer.parseInt(v[i]) : 0) - (i < current.length ? Integer.parseInt(current[i]) : 0);
                if (d != 0)
                    return d > 0;
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String Get_Current_Package_Title() {
        // With packageIndex 0 this reads, for example, "math grade_1 1".
        return subject + " " + gradeName + " " + (packageIndex + 1);
    }

    /**
     * The size constants are ordered within SCREENLAYOUT_SIZE_MASK, so both large and xlarge count
     * as tablets.
     */
    public boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public void ShowAlert(Activity activity, String message) {
        alert(activity, "", message);
    }

    /**
     * The OK button has no listener, so it only dismisses the dialog.
     */
    public void alert(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }

    // the saved Damma.json, or the bundled one before the first copy
    private String dammaJson() {
        String res = loadJsonFile("Damma.json");
        return res.isEmpty() ? loadJsonFromAssets("Damma.json") : res;
    }

    /**
     * Takes alternating key and value pairs, so ("subscribed", false) sets app.subscribed and
     * leaves other keys as they are. Because it reads through dammaJson, the first save writes the
     * bundled document plus these keys.
     */
    private synchronized void modifyApp(Object... keyValues) {
        try {
            JSONObject json = new JSONObject(dammaJson());
            JSONObject app = json.getJSONObject("app");
            for (int i = 0; i < keyValues.length; i += 2)
                app.put((String) keyValues[i], keyValues[i + 1]);
            saveJsonFile(json, "Damma.json");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches every element of app.grades for gradeKey. Each package element holds one key named
     * after its position, so packages[0] holds package_1. When no id matches it throws, so the
     * callers skip their save.
     */
    private static JSONObject findPackage(JSONObject json, String gradeKey, int id) throws JSONException {
        JSONArray grades = json.getJSONObject("app").getJSONArray("grades");
        for (int i = 0; i < grades.length(); i++) {
            JSONObject grade = grades.getJSONObject(i).optJSONObject(gradeKey);
            if (grade == null)
                continue;
            JSONArray packages = grade.getJSONArray("packages");
            for (int j = 0; j < packages.length(); j++) {
                JSONObject p = packages.getJSONObject(j).getJSONObject(String.format(Locale.ENGLISH, "package_%d", j + 1));
                if (p.getInt("id") == id)
                    return p;
            }
        }
        throw new JSONException("no package " + id + " in " + gradeKey);
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString("UTF-8");
    }

    /**
     * Owns both streams and closes them on success and on error; callers pass freshly opened
     * streams and don't reuse them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream i = in; OutputStream o = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = i.read(buffer)) != -1)
                o.write(buffer, 0, count);
        }
    }
}
