package ca.quanebex.damma;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose native game code is bridged through Cocos2dxGLSurfaceView key/value calls;
 * ConsumeResponseListener is implemented only to log the callback.
 */
public class Damma extends Cocos2dxActivity implements ConsumeResponseListener {

    static {
        // Runs in the static initializer so the native library is loaded before any instance of
        // the activity exists.
        System.loadLibrary("cocos2dcpp");
    }

    /**
     * Request code passed to startActivityForResult for LoginActivity and matched again in
     * onActivityResult.
     */
    private final int LOGIN_ACTIVITY = 1200;
    /**
     * Stays null until onCreateView casts the application context, so every method that
     * dereferences it relies on onCreateView having run first.
     */
    private GlobalsLib Globals = null;
    /**
     * Volatile because it is assigned on the startup executor thread and read in onDestroy on the
     * main thread.
     */
    private volatile Timer timer = null;
    /**
     * Non-null exactly while a progress timer exists; the notification thread loops on this field,
     * and the timer task sets it back to null when it stops itself.
     */
    private volatile Timer progressTimer = null;
    /**
     * Replaced with a new client on each Google subscription check; terminateBilling dereferences
     * it, so that method is only meaningful after checkGoogleSubscriptionValidity has run.
     */
    private BillingClient billingClient;

    public Damma() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Only the polling timer is cancelled here; the progress timer ends itself once the
        // download queue is empty.
        if (timer != null)
            timer.cancel();
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When LoginActivity returns and the user is still not logged in, the whole process ends.
        // The task is moved to the back first so it leaves the screen before the process is
        // killed.
        if (requestCode == LOGIN_ACTIVITY && !Globals.loggedIn) {
            moveTaskToBack(true);// exist the app
            android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
        }
        // Reached only when the process was not terminated above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //Purchase stuff

    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        // Required by the BillingClient builder; purchases reported here are not acted on, because
        // subscription state comes from the queryPurchases path in querySkuDetails.
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        }
    };

    //End of Purchase stuff

    private void setUserDefaultInfo(){

        // The path is stored under the key externalDir in the private UserInfo preferences file.
        String externalDir = Globals.externalFilesDir();

        SharedPreferences pref = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("externalDir", externalDir);
        // apply updates the in-memory preferences at once and writes them to disk asynchronously,
        // so this does not block the startup thread.
        edit.apply();
    }
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // The application object must be a GlobalsLib, otherwise this cast throws
        // ClassCastException and the view is never created.
        Globals = (GlobalsLib) this.getApplicationContext();

        // The EGL config requests RGB565 color, no alpha, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Damma should create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        // Captured so the background runnable can store this activity in the globals.
        Damma dammaContext = this;
        // A single-thread executor; the shutdown below still lets the submitted task finish but
        // accepts no new work, so the thread ends after the startup sequence.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.submit(new Runnable(){
            public void run(){
                // The order matters. The context and the saved path come first, the polling timer
                // is started, and then the meta JSON zip is queued so it is normally the first
                // record in downloadList, ahead of any package the scene requests.
                Globals.context = dammaContext;
                setUserDefaultInfo();
                CreateTimer(glSurfaceView);
                DownloadJsonFiles(glSurfaceView);
                checkSubscriptionValidity();

                // The login check runs again 500 ms later on the main looper, and
                // gotoLoginActivity is passed null so it skips the exchange with the Cocos layer.
                if (!Globals.loggedIn) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!Globals.loggedIn)
                                gotoLoginActivity(null);
                        }
                    }, 500);
                }
            }
        });
        executor.shutdown();

        // Returned at once while the background startup task keeps running.
        return glSurfaceView;
    }

    /**
     * The flag is cleared before the message is sent so the next timer tick does not send it
     * again.
     */
    public void sendOpenSelectSceneToCocos(Cocos2dxGLSurfaceView glSurfaceView){

        Globals.open_selectGrade_scene = false;
        glSurfaceView.SendBooleanToCocos("open_selectGrade_scene", true);
    }

    /**
     * Resets progress and empties the whole download queue, then sends true under whatever key
     * Globals.downloadMsg currently names.
     */
    public void StopYoyoAppWaitTimerWithError(Cocos2dxGLSurfaceView glSurfaceView){

        Globals.downloadProgress = 0;
        Globals.downloadList.clear();
        Globals.stopYoyoAppTimerWithError = false;

        glSurfaceView.SendBooleanToCocos(Globals.downloadMsg, true);
    }

    /**
     * A packageIndex of -1 marks a non-package download, as with the meta record built in
     * DownloadJsonFiles. That record also has an empty subject and level -1, so its completion
     * takes the second branch and sends wait_To_Finish_Main as false.
     */
    public void StopYoyoAppWaitTimer(Cocos2dxGLSurfaceView glSurfaceView){

        Globals.stopYoyoAppTimer = false;

        if (Globals.packageIndex != -1) {
            glSurfaceView.SendBooleanToCocos("Finish_Download_Package", true);
            // Finish_Download_All_Packages is sent only once the queue has no records left after
            // this package.
            if (Globals.downloadList.size() == 0)
                glSurfaceView.SendBooleanToCocos("Finish_Download_All_Packages", true);
        }
        else if (Globals.subject.isEmpty() && Globals.level == -1)// the wait was for enter main app
            glSurfaceView.SendBooleanToCocos("wait_To_Finish_Main", false);
    }

    /**
     * Clears the flag, then tells the scene the subscription wait is over.
     */
    public void StopYoyoAppWaitSubscriptionTimer(Cocos2dxGLSurfaceView glSurfaceView){

        Globals.stopYoyoAppSubscriptionTimer = false;

        glSurfaceView.SendBooleanToCocos("wait_To_Finish_Subscription", false);
    }

    /**
     * Select_Level_Timer is forwarded only while the scene's wait_log_in value is true.
     */
    public void setSelectLevelTimer(Cocos2dxGLSurfaceView glSurfaceView) {

        Globals.setSelectLevelTimer = false;
        boolean canGotoMain = glSurfaceView.GetBooleanFromCocos("wait_log_in");
        if (canGotoMain)
            glSurfaceView.SendBooleanToCocos("Select_Level_Timer", true);
    }

    /**
     * Sends the current login result first, then clears wait_log_in in the scene.
     */
    public void StopYoyoAppLoginTimer(Cocos2dxGLSurfaceView glSurfaceView){

        Globals.stopYoyoAppLoginTimer = false;

        glSurfaceView.SendBooleanToCocos("logged_in", Globals.loggedIn);
        glSurfaceView.SendBooleanToCocos("wait_log_in", false);
    }
    /**
     * Copies the scene's json_filename into the globals before ParentalGateActivity starts, and
     * clears gotoSubscription so that flag does not start the activity again on the next tick.
     */
    public void GotoParentalGateActivity(Cocos2dxGLSurfaceView glSurfaceView){

        Globals.gotoSubscription = false;

        Globals.subject_json_filename = glSurfaceView.GetStringFromCocos("json_filename");

        Intent intent = new Intent(this, ParentalGateActivity.class);
        startActivity(intent);
    }
    /**
     * A null surface comes from the startup path. Otherwise the music setting is saved and
     * Register_Login is cleared so the timer does not open the login screen again; the result
     * returns through onActivityResult with LOGIN_ACTIVITY.
     */
    public void gotoLoginActivity(Cocos2dxGLSurfaceView glSurfaceView){

        if (glSurfaceView != null) {
            Globals.canPlayMusic = glSurfaceView.GetBooleanFromCocos("can_play_music");
            glSurfaceView.SendBooleanToCocos("Register_Login", false);
        }
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, LOGIN_ACTIVITY);
    }
    /**
     * Builds the fixed record for the meta JSON zip. The -1 id, level and packageIndex mark it as
     * not a package, and download_json_zip_file set to true makes startDownloadService skip the
     * progress timer and notifications for it.
     */
    public void DownloadJsonFiles(Cocos2dxGLSurfaceView glSurfaceView){

        DownloadRecord record = new DownloadRecord();
        record.id = -1;
        record.level = -1;
        record.packageIndex = -1;
        record.url = "https://jmp.sh/nGssU40+";
        record.free = false;
        record.subject = "";
        record.gradeName = "";
        record.version = 1.0;
        record.zip_filename = "meta_json_files.zip";
        record.package_size = 121163d;
        record.package_zip_size = 10197d;
        record.subject_json_filename = record.zip_filename;// this to download the zip file
        record.download_subject_name = "";
        record.download_json_zip_file = true;// download meta json zip file
        record.modify_in_Damma_json = false;

        // Appended at the tail, so anything already queued downloads first.
        Globals.downloadList.add(record);
    }

    /**
     * Deletes children before their parent because File.delete fails on a non-empty directory. For
     * a plain file listFiles returns null, so only the final delete runs. The boolean results of
     * delete are not checked, so entries that fail to delete are passed over without any report.
     */
    public static void deleteDirectory(File file) {
        if (file.exists()) {
            File[] contents = file.listFiles();
            if (contents != null) {
                for (File f : contents) {
                    if (f.isDirectory()) {
                        deleteDirectory(f);
                        f.delete();
                    } else {
                        f.delete();
                    }
                }
            }
            file.delete();
        }
    }

    /**
     * Called by the timer only when no download is running and the queue is not empty. It copies
     * the head record into the globals without removing it, clears the scene's error flags and
     * publishes which package is downloading.
     */
    public void startDownloadService(Cocos2dxGLSurfaceView glSurfaceView){

        // While the scene still reports the previous package as finished, nothing is dequeued and
        // the timer tries again on the next tick.
        if (glSurfaceView.GetBooleanFromCocos("Finish_Download_Package"))
            return;// the current package is downloaded


        // A progress value left over from the previous download is pushed to the scene as 100 and
        // zeroed before the next one starts.
        resetDownloadProgress(glSurfaceView);

        // The caller guarantees the list is non-empty, so get(0) does not throw here.
        DownloadRecord record = Globals.downloadList.get(0);
        Globals.id = record.id;
        Globals.level = record.level;
        Globals.packageIndex = record.packageIndex;
        Globals.url = record.url;
        Globals.free = record.free;
        Globals.subject = record.subject;
        Globals.version = record.version;
        Globals.gradeName = record.gradeName;
        Globals.zip_filename = record.zip_filename;
        Globals.download_json_zip_file = record.download_json_zip_file;
        Globals.package_size = record.package_size;
        Globals.package_zip_size = record.package_zip_size;
        Globals.subject_json_filename = record.subject_json_filename;
        Globals.download_subject_name = record.download_subject_name;
        Globals.modify_in_Damma_json = record.modify_in_Damma_json;

        glSurfaceView.SendBooleanToCocos("download_error", false);
        glSurfaceView.SendBooleanToCocos("storage_size_error", false);
        glSurfaceView.SendBooleanToCocos("no_inernet_error", false);

        glSurfaceView.SendIntegerToCocos("downloading_level", Globals.level);
        glSurfaceView.SendStringToCocos("downloading_subject", Globals.subject);
        glSurfaceView.SendIntegerToCocos("downloading_package_id", Globals.id);
        glSurfaceView.SendIntegerToCocos("downloading_package_index", Globals.packageIndex);
        glSurfaceView.SendStringToCocos("Downloading_zip_filename", Globals.zip_filename);

        boolean startService = !Globals.serviceIsActive; // read before a running service takes up this download
        Globals.downloading = true;
        // The meta JSON zip gets no progress timer or notification, and a progress timer already
        // running is reused rather than duplicated.
        if (!Globals.download_json_zip_file && progressTimer == null) {
            CreateDownloadProgressTimer(glSurfaceView);
            initDownloadNotifications();
        }

        // start download service
        if (startService) {
            // The counter is reset and the active flag is set before startService, so a later call
            // made while the service is running does not start it a second time.
            Globals.downloadCounter = 0;
            Globals.serviceIsActive = true;
            Intent intent = new Intent(this, DownloadService.class);
            startService(intent);
        }
    }

    /**
     * Removes every queued record whose level and subject match the scene's ulevel and usubject.
     * The index advances only when nothing is removed, because removal shifts later records down.
     * For example, with [A(1,s), B(1,s), C(2,s)] and level 1, A and then B are removed at index 0,
     * and C is kept.
     */
    public void stopDownloadLevelSubjectPackages(Cocos2dxGLSurfaceView glSurfaceView){

        int l = glSurfaceView.GetIntegerFromCocos("ulevel");
        String sub = glSurfaceView.GetStringFromCocos("usubject");
        int i=0;
        while (i < Globals.downloadList.size()){
            DownloadRecord r = Globals.downloadList.get(i);
            if (r.level == l && r.subject.equals(sub))
                Globals.downloadList.remove(i);
            else
                i++;
        }
    }

    /**
     * Builds one record from the scene's values. Only a json filename exactly equal to Damma.json
     * sets modify_in_Damma_json.
     */
    public void addPackgeToDownloadList(Cocos2dxGLSurfaceView glSurfaceView) {

        DownloadRecord record = new DownloadRecord();
        record.id = glSurfaceView.GetIntegerFromCocos("id");
        record.level = glSurfaceView.GetIntegerFromCocos("level");
        record.packageIndex = glSurfaceView.GetIntegerFromCocos("packageIndex");
        record.url = glSurfaceView.GetStringFromCocos("url");
        record.free = glSurfaceView.GetBooleanFromCocos("free");
        record.subject = glSurfaceView.GetStringFromCocos("subject");
        record.gradeName = glSurfaceView.GetStringFromCocos("gradeName");
        record.zip_filename = glSurfaceView.GetStringFromCocos("zip_filename");
        record.version = glSurfaceView.GetDoubleFromCocos("version");
        record.package_size = glSurfaceView.GetDoubleFromCocos("package_size");
        record.package_zip_size = glSurfaceView.GetDoubleFromCocos("package_zip_size");
        record.subject_json_filename = glSurfaceView.GetStringFromCocos("json_filename");
        record.download_subject_name = glSurfaceView.GetStringFromCocos("download_subject_name");
        record.download_json_zip_file = false;
        record.modify_in_Damma_json = record.subject_json_filename.equals("Damma.json");

        // A Damma.json record is placed right behind the head, which is the record
        // startDownloadService reads, so [X, Y] becomes [X, D, Y]; on an empty queue it becomes
        // the head itself.
        if (!record.modify_in_Damma_json)
            Globals.downloadList.add(record);
        else if (Globals.downloadList.size() == 0)
            Globals.downloadList.add(0, record);
        else
            Globals.downloadList.add(1, record); // add Damma.json to be the second one
    }

    /**
     * Cleared first so the timer does not call this again on the next tick while the queue is
     * being filled.
     */
    public void addAllPackgesToDownloadList(Cocos2dxGLSurfaceView glSurfaceView)
    {
        glSurfaceView.SendBooleanToCocos("Download_All_Packages", false);

        int level = glSurfaceView.GetIntegerFromCocos("dlevel");
        String subject = glSurfaceView.GetStringFromCocos("dsubject");
        String json_filename = glSurfaceView.GetStringFromCocos("djson_filename");
        String id_str = glSurfaceView.GetStringFromCocos("did");
        String gradeName_str = glSurfaceView.GetStringFromCocos("dgradeNames");
        String index_str = glSurfaceView.GetStringFromCocos("dIndexes");

        // The id, grade name and index values arrive as comma-separated text and are wrapped in
        // brackets to parse as JSON arrays, so "3,5" becomes [3,5]. They are read by the same
        // position, so the grade name and index lists need at least as many entries as the id
        // list.
        try {
            JSONArray id_list = new JSONArray("[" + id_str + "]");
            JSONArray gradeNames = new JSONArray("[" + gradeName_str + "]");
            JSONArray indexes = new JSONArray("[" + index_str + "]");
            String gradeName;

            // The subject file is expected to have the shape
            // app.grades[level].grade_N.packages[j].package_M, where N is level + 1 and M is j +
            // 1; for example, level 0 reads grades[0].grade_1.
            String contents = Globals.loadJsonFile(json_filename); // json file content of particular subject

            JSONObject jsonObj = new JSONObject(contents);
            JSONObject appObject = (JSONObject)jsonObj.get("app");
            JSONArray gradesArray = appObject.getJSONArray("grades");// return array of grades

            for (int i=0; i< id_list.length(); i++) {

                int package_id = id_list.getInt(i);
                int package_index = indexes.getInt(i);
                gradeName = gradeNames.getString(i);
                System.out.println("gradeName = " + gradeName);

                // Locale.ENGLISH keeps the digits in the generated keys ASCII whatever the device
                // locale is.
                JSONArray packagesArray = ((JSONObject)gradesArray.getJSONObject(level).
                        get(String.format(Locale.ENGLISH, "grade_%d", level + 1))).getJSONArray("packages");// return array of packages for grade_n

                // A linear search by package id; when no entry matches, j ends equal to the array
                // length and that id is skipped without a record.
                int j=0;
                for(; j<packagesArray.length(); j++) {
                    JSONObject jsonObj2 = packagesArray.getJSONObject(j);
                    JSONObject pObj = (JSONObject) jsonObj2.get(String.format(Locale.ENGLISH, "package_%d", j + 1));

                    if (pObj.getInt("id") == package_id) {
                        break;
                    }
                }
                if (j < packagesArray.length()) {
                    // Fetches again the same package object the search stopped on.
                    JSONObject pObj = (JSONObject) packagesArray.getJSONObject(j).
                            get(String.format(Locale.ENGLISH, "package_%d", j + 1));
                    DownloadRecord record = new DownloadRecord();
                    record.id = package_id;
                    record.level = level;
                    record.subject = subject;
                    record.packageIndex = package_index;
                    record.url = pObj.getString("url");
                    record.gradeName = gradeName;
                    record.free = pObj.getBoolean("free");
                    record.zip_filename = pObj.getString("zip_filename");
                    record.version = pObj.getDouble("version");
                    record.package_size = pObj.getDouble("size");
                    record.package_zip_size = pObj.getDouble("zip_size");
                    record.subject_json_filename = json_filename;
                    record.download_subject_name = "";
                    record.download_json_zip_file = false;
                    record.modify_in_Damma_json = false;

                    Globals.downloadList.add(record);
                }
            }
        }
        catch (JSONException e) {
            // Any malformed input or missing key stops the loop; records already appended stay in
            // the queue.
            e.printStackTrace();
        }
    }
    
    /**
     * For each id in the comma-separated list, the package's resource folder names are rewritten
     * in place to full paths and queued as one array per package. For example, folder art with
     * grade name G1 becomes externalFilesDir() + "Resources/G1/art".
     */
    public void addUnDownloadPackgesToList(Cocos2dxGLSurfaceView glSurfaceView) {

        String gradeName = glSurfaceView.GetStringFromCocos("ugradeName");
        String json_filename = glSurfaceView.GetStringFromCocos("ujson_filename");

        try {
            String id_str = glSurfaceView.GetStringFromCocos("uid");
            JSONArray id_list = new JSONArray("[" + id_str + "]");
            for (int i = 0; i < id_list.length(); i++) {

                int package_id = id_list.getInt(i);
                JSONArray resource_folders_list = Globals.getPackageResourceFolders(json_filename, gradeName, package_id);
                // now correct resource_folders_list path.
                for (int j = 0; j < resource_folders_list.length(); j++) {
                    String folder = resource_folders_list.get(j).toString();
                    // The path is built by plain string concatenation onto the external files
                    // directory.
                    resource_folders_list.put(j, Globals.externalFilesDir() + "Resources/" + gradeName + "/" + folder);
                }
                Globals.undownloadList.add(resource_folders_list);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the head of undownloadList. The undownloading flag is set around the deletion so the
     * timer's undownload branch stays closed until this finishes, and the head is removed only
     * after all its folders have been processed.
     */
    public void unDownloadPackage(Cocos2dxGLSurfaceView glSurfaceView) {

        Globals.undownloading = true;

        JSONArray resource_folders_list = Globals.undownloadList.get(0);

        for (int i = 0; i < resource_folders_list.length(); i++) {
            String file_str = null;
            try {
                file_str = resource_folders_list.get(i).toString();
                File file = new File(file_str);
                deleteDirectory(file);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        Globals.undownloadList.remove(0);
        Globals.undownloading = false;
    }

    /**
     * For a subscribed user the stored expiry is parsed as yyyy-MM-dd, which yields midnight of
     * that day. On the expiry day itself the current time is already later, so the subscription
     * counts as expired. An expired subscription is stopped locally first, and the server check
     * may then restore it. A user who is logged in but not subscribed is checked for a promo
     * subscription instead.
     */
    public void checkSubscriptionValidity()
    {
        if (Globals.subscribed) {
            try {
                Date subscription_expiry_date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).
                        parse(Globals.subscription_expiry_date);
                if (null != subscription_expiry_date) {

                    Date dateCurrent = new Date();
                    long current_time = dateCurrent.getTime();
                    long time = subscription_expiry_date.getTime();

                    if (time > 0 && time < current_time){

                        Globals.ModifyJson_StopSubscription();
                        checkSubscriptionValidityFromServer();
                    }
                }
            } catch (ParseException e) {
                // An expiry string that cannot be parsed leaves the subscription state unchanged.
                e.printStackTrace();
            }
        }
        else if (Globals.loggedIn)
            checkForPromoSubscription();
    }

    /**
     * Dispatches by subscribe_type; any value other than promo or google triggers no check, so the
     * subscription stays stopped.
     */
    public void checkSubscriptionValidityFromServer(){

        if (Globals.subscribe_type.equals("promo"))
            checkPromoSubscriptionValidity();
        else if (Globals.subscribe_type.equals("google"))
            checkGoogleSubscriptionValidity();
    }

    /**
     * Account, email and ANDROID_ID are read on the calling thread, and the request runs on a
     * one-shot worker thread. The email and device id are concatenated into a JSON body sent by
     * POST.
     */
    private void checkForPromoSubscription(){

        String user_account = Globals.user_account;
        String email = Globals.email;
        String android_id = Settings.Secure.getString(getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);

        // send web request to check promo subscription validity

        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.submit(new Runnable(){
            public void run(){

                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL("https://activation.example/webact/activate.php");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    if (null == urlConnection)
                        return;

                    String jsonStr = "{\"progCode\":\"yoyo\",\"email\":\"" + email + "\",\"accountId\":\"" + android_id + "\"}";
                    // StandardCharsets is available from API 19 (KITKAT); older devices fall back
                    // to the platform default charset.
                    byte[] postData = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                            jsonStr.getBytes(StandardCharsets.UTF_8) : jsonStr.getBytes();

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("charset", "utf-8");
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // The length is taken from the encoded bytes, not from the string, so
                    // multi-byte characters are counted correctly.
                    urlConnection.setRequestProperty("Content-Length", Integer.toString(postData.length));

                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    try {
                        wr.write(postData);
                    } finally {
                        wr.close();
                    }
                    // Writing to getOutputStream has already opened the connection, so this call
                    // has no further effect.
                    urlConnection.connect();
                    int HttpResult = urlConnection.getResponseCode();
                    // The body is read and parsed only for HTTP 200; any other status changes
                    // nothing.
                    if (HttpResult == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(urlConnection.getInputStream()));

                        StringBuilder sb = new StringBuilder();
                        String line;
                        sb.append(br.readLine()).append("\n");
                        while ((line = br.readLine()) != null)
                            sb.append(line).append("\n");
                        br.close();

                        // parse json
                        String jsonString = sb.toString();

                        try {
                            JSONObject json = new JSONObject(jsonString);

                            if (json.getBoolean("success")) {

                                setResult(Activity.RESULT_OK);

                                // The response's expiry is stored, today becomes the subscription
                                // date, and the email becomes the subscription id.
                                String expiry = json.getString("expiry");
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                Date dateCurrent = new Date();
                                Globals.subscription_expiry_date = expiry;
                                Globals.subscription_date = sdf.format(dateCurrent);
                                Globals.subscribe_type = "promo";
                                Globals.subscription_id = email;
                                Globals.user_account = user_account;
                                // The subscription is set only when the expiry's midnight is not
                                // before the current time, which means an expiry of tomorrow or
                                // later; an expiry of today leaves it unset.
                                Date subscription_expiry_date = sdf.parse(expiry);
                                // check if -ve or Zero then return
                                if (null != subscription_expiry_date &&
                                        subscription_expiry_date.getTime() >= dateCurrent.getTime())// has a valid promo account
                                    Globals.ModifyJson_SetSubscription();
                            }
                        }
                        catch (Exception e) {// error to parse json
                            // JSON and date parse errors both end up here; fields assigned before
                            // the failure keep their new values.
                            System.out.println(e.toString());
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }});
        executor.shutdown();
    }

    /**
     * Revalidates an existing promo subscription by sending the stored serial and account id. On
     * success the subscription is set again without comparing the returned expiry to today. A
     * non-200 reply or a parse failure leaves in place the stopped state set by
     * checkSubscriptionValidity.
     */
    private void checkPromoSubscriptionValidity(){

        String promo_id = Globals.subscription_id;
        String user_account = Globals.user_account;
        // send web request to check promo subscription validity

        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.submit(new Runnable(){
            public void run(){

                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL("https://activation.example/webact/activate.php");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    if (null == urlConnection)
                        return;
                    // The stored promo id and user account are concatenated into the JSON body as
                    // serialNo and accountId.
                    String jsonStr = "{\"progCode\":\"yoyo\",\"serialNo\":\"" + promo_id + "\",\"accountId\":\"" + user_account + "\"}";
                    byte[] postData = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                            jsonStr.getBytes(StandardCharsets.UTF_8) : jsonStr.getBytes();

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("charset", "utf-8");
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    urlConnection.setRequestProperty("Content-Length", Integer.toString(postData.length));

                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    try {
                        wr.write(postData);
                    } finally {
                        wr.close();
                    }
                    urlConnection.connect();

                    int HttpResult = urlConnection.getResponseCode();
                    if (HttpResult == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(urlConnection.getInputStream()));

                        StringBuilder sb = new StringBuilder();
                        String line;
                        sb.append(br.readLine()).append("\n");
                        while ((line = br.readLine()) != null)
                            sb.append(line).append("\n");
                        br.close();

                        // parse json
                        String jsonString = sb.toString();
                        try {
                            JSONObject json = new JSONObject(jsonString);

                            if (json.getBoolean("success")) {

                                String expiry = json.getString("expiry");
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                Date dateCurrent = new Date();
                                Globals.subscription_expiry_date = expiry;
                                Globals.subscription_date = sdf.format(dateCurrent);
                                Globals.ModifyJson_SetSubscription();
                            }
                        }
                        catch (Exception e){
                            // error to parse json
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }});
        executor.shutdown();
    }
    /**
     * Creates a new client on each call. The SKU query starts as soon as setup finishes, whatever
     * the result code, and a disconnect is ignored.
     */
    private void checkGoogleSubscriptionValidity(){
        // check google subscribe validity
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                querySkuDetails();
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }
    /**
     * Queries subscription details for the SKUs in Globals.skuList. Only when details come back is
     * the local purchase list checked; an empty or null details list stops the subscription and
     * closes the connection, and a non-OK response does nothing.
     */
    private void querySkuDetails() {
        List<String> skuList = Globals.skuList;

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (skuDetailsList != null && skuDetailsList.size() > 0){
                        if (billingClient.isReady()) {
                            // queryPurchases returns the cached purchase list synchronously and is
                            // reached only when the client reports it is ready.
                            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                            if (purchasesResult.getPurchasesList() != null)
                                handlePreviousPurchases(purchasesResult.getPurchasesList());
                        }
                    }
                    else { // stop current subscription
                        Globals.ModifyJson_StopSubscription();
                        terminateBilling();
                    }
                }
            }
        });
    }

    /**
     * Uses the first acknowledged purchase and skips the rest. The expiry is the purchase day plus
     * one year when its first SKU equals the first entry of Globals.skuList, and plus one month
     * otherwise.
     */
    private void handlePreviousPurchases(List<Purchase> purchases){

        Purchase lastPurhase = null;
        boolean valid_purchase = false;

        if(null != purchases && purchases.size() > 0) {

            for(Purchase purchase : purchases) {

                if (!purchase.isAcknowledged())
                    continue;
                if (!valid_purchase){
                    lastPurhase = purchase;
                    valid_purchase = true;
                }
            }
        }
        if (valid_purchase) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Calendar today = Calendar.getInstance();
            today.setTimeInMillis(lastPurhase.getPurchaseTime());

            Calendar expiryCal = Calendar.getInstance();
            String skus = lastPurhase.getSkus().get(0);
            if (skus.equals(Globals.skuList.get(0))) { // this is annual subscription
                // Calendar is lenient by default, so month overflow rolls into the next year.
                // Month index 11 plus one becomes month 0 of the following year, and day 31 in a
                // following month that has 30 days rolls into the month after.
                expiryCal.set(today.get(Calendar.YEAR)+1,today.get(Calendar.MONTH),today.get(Calendar.DAY_OF_MONTH));
            }
            else // it's a monthly subscription
                expiryCal.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH)+1, today.get(Calendar.DAY_OF_MONTH));

            // Only the date part is kept; the time of day that expiryCal keeps from getInstance is
            // dropped by the formatter.
            Globals.subscription_expiry_date = sdf.format(expiryCal.getTime());
            Globals.subscription_date = sdf.format(today.getTime());
            Globals.subscription_id = lastPurhase.getSkus().get(0);
            Globals.ModifyJson_SetSubscription();
        }
        // The connection is ended whether or not an acknowledged purchase was found; without one,
        // the subscription stays as it was before the check.
        terminateBilling();
    }

    /**
     * Needs billingClient to be non-null, so it is valid only after a Google check has created the
     * client.
     */
    public void terminateBilling() {

        if (billingClient.isReady())
            billingClient.endConnection();
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String s) {
        // Only logs the token passed to the callback.
        Log.d("damma","onConsumeResponse " + s);
    }

    /**
     * Runs only when progress is above zero: the value is zeroed and 100 is sent as the last
     * progress value. It is called before each download starts and by the timer between downloads.
     */
    public void resetDownloadProgress(Cocos2dxGLSurfaceView glSurfaceView){

        if (Globals.downloadProgress > 0){

            Globals.downloadProgress = 0;
            glSurfaceView.SendIntegerToCocos("progress_value", 100);
            glSurfaceView.SendBooleanToCocos("progress", true);
        }
    }

    /**
     * The flag is cleared before the activity starts so the timer does not open it again on the
     * next tick.
     */
    private void newDammaVersionActivity(){

        Globals.newDammaVersion = false;
        Intent intent = new Intent(this, DammaNewVersionActivity.class);
        startActivity(intent);
    }

    /**
     * The task runs on the Timer's own thread, first after one second and then every second. The
     * else-if chain runs one handler per tick: Java-set flags come first, then requests read from
     * the scene, and queue processing runs only when nothing earlier matched. Because the reset
     * branch comes before the start branch, at least one tick passes between finishing one
     * download and starting the next.
     */
    private void CreateTimer(Cocos2dxGLSurfaceView glSurfaceView) {

        final Cocos2dxGLSurfaceView surfaceView = glSurfaceView;
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                if (Globals.stopYoyoAppTimerWithError)
                    StopYoyoAppWaitTimerWithError(surfaceView);
                else if (Globals.setSelectLevelTimer)
                    setSelectLevelTimer(surfaceView);
                else if (Globals.stopYoyoAppTimer)
                    StopYoyoAppWaitTimer(surfaceView);
                else if (Globals.stopYoyoAppLoginTimer)
                    StopYoyoAppLoginTimer(surfaceView);
                else if (Globals.stopYoyoAppSubscriptionTimer)
                    StopYoyoAppWaitSubscriptionTimer(surfaceView);
                else if (Globals.open_selectGrade_scene)
                    sendOpenSelectSceneToCocos(surfaceView);
                    // check if Subscribe in Cocos2d-x
                else if (surfaceView.GetBooleanFromCocos("Subscribe_InApp") | Globals.gotoSubscription)
                    GotoParentalGateActivity(surfaceView);
                    // check Download Package
                else if (surfaceView.GetBooleanFromCocos("Download_Package"))
                    addPackgeToDownloadList(surfaceView);
                    // check Download All Packages
                else if (surfaceView.GetBooleanFromCocos("Download_All_Packages"))
                    addAllPackgesToDownloadList(surfaceView);
                else if (surfaceView.GetBooleanFromCocos("Un_Download_All_Packages"))
                    addUnDownloadPackgesToList(surfaceView);
                    // register a user or login
                else if (surfaceView.GetBooleanFromCocos("Register_Login"))
                    gotoLoginActivity(surfaceView);
                    // reset download progress
                else if (!Globals.downloading && Globals.downloadProgress > 0)
                    resetDownloadProgress(surfaceView);
                    // to start downloading a zip file
                else if (!Globals.downloading && Globals.downloadList.size() > 0)
                    startDownloadService(surfaceView);
                    // to start UN_Downloading a zip file
                else if (!Globals.undownloading && Globals.undownloadList.size() > 0)
                    unDownloadPackage(surfaceView);
                    // goto a new version of Damma
                else if (Globals.newDammaVersion)
                    newDammaVersionActivity();
            }
        }, 1000, 1000);
    }

    /**
     * Every 100 ms, while a download runs, the progress is sent to the scene truncated to an int,
     * so 57.9 is shown as 57. When idle with an empty queue, the task cancels itself and nulls the
     * field, which ends the notification loop and lets startDownloadService create a new timer
     * later. When idle with records still queued, it keeps running without sending anything.
     */
    private void CreateDownloadProgressTimer(Cocos2dxGLSurfaceView glSurfaceView) {

        final Cocos2dxGLSurfaceView surfaceView = glSurfaceView;
        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                if (Globals.downloading){
                    surfaceView.SendIntegerToCocos("progress_value", (int)Globals.downloadProgress);
                    surfaceView.SendBooleanToCocos("progress", true);
                }
                else if (Globals.downloadList.size() == 0) {
                    cancel();
                    progressTimer = null;
                    resetDownloadProgress(surfaceView);
                }
            }
        }, 100, 100);
    }

    /**
     * Notification channels exist only from Android 8.0 (O), so below that no notification is
     * shown. A background thread repeats its update until progressTimer becomes null; every post
     * uses notification id 1, so each one replaces the last.
     */
    public void initDownloadNotifications()
    {
        if (Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.O)
        {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            final String NOTIFICATION_CHANNEL_ID = "ca.quanebex.damma";
            final NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Damma Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT);

            final Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.download_file))
                    .setSmallIcon(R.drawable.small_icon)
                    .setOnlyAlertOnce(true) // so when data is updated don't make sound and alert in android 8.0+
                    .setAutoCancel(true);

            notificationManager.createNotificationChannel(notificationChannel);

            new Thread(new Runnable(){
                @Override
                public void run() {
                    while (progressTimer != null) {
                        // At zero progress only the title is refreshed from the current package
                        // and nothing is posted.
                        if(Globals.downloadProgress == 0) {
                            notificationBuilder.setContentTitle(Globals.Get_Current_Package_Title());
                            continue;
                        }
                        notificationBuilder.setProgress(100,(int)Globals.downloadProgress,false);
                        notificationManager.notify(1, notificationBuilder.build());
                    }
                    // After the loop, the success text and an indeterminate bar are posted, then
                    // cancelAll removes every notification posted by this app, including this one.
                    notificationBuilder.setContentText(getString(R.string.download_file_succeeded)).setProgress(0,0,true);
                    notificationManager.notify(1, notificationBuilder.build());
                    notificationManager.cancelAll();
                }
            }).start();
        }
    }
}
