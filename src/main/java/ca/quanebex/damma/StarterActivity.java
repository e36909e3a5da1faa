/*
 * Shows a launch screen that prepares data files, plays an intro video, asks for storage read
 * permission and then sends the user to login or the main screen. onCreate copies bundled SQL and
 * JSON assets to external files on a background executor. When the bundled Damma.json version
 * differs from the working copy, it recopies the SQL files and merges the bundled JSON files with
 * user state kept from the old ones. The shared Globals.copyingFiles flag marks that merge as
 * running: onVideoViewClick does nothing while it is set, and startApp waits for it to clear.
 * onVideoViewClick runs when the video completes and starts startApp on a new thread.
 */
package ca.quanebex.damma;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class StarterActivity extends Activity
{
/**
 * Application object cast to GlobalsLib; holds shared state such as loggedIn and copyingFiles,
 * read across threads here.
 */
private GlobalsLib Globals;
private VideoView videoView;
/**
 * Counts calls to queryPermissions; with the check below, the first five calls go ahead and every
 * later call returns at once.
 */
private int queryPermissionsCount=0;

/**
 * Request codes that onActivityResult and onRequestPermissionsResult use to tell results apart, so
 * each must be distinct.
 */
final private int DAMMA_ACTIVITY = 1200;
final private int LOGIN_ACTIVITY = 1201;
final private int REQUEST_PERMISSION_SETTING = 1250;
private final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 1001;
/**
 * Login state taken in onCreate, before any login screen runs; startApp compares it with the
 * current state.
 */
private  boolean alreadyLoggedIn;

@Override
protected void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_starter);

    // Globals
    Globals = ((GlobalsLib)getApplicationContext());
    // Must run before loggedIn is read and before the copy tasks use Globals.
    Globals.init(this);
    alreadyLoggedIn = Globals.loggedIn;

    // load initial data from assets folder
    copyAssets();

    // load new update data from assets folder
    handleNewVersion();

    // Assigns videoView, which queryPermissions in onStart uses, so it has to run here in
    // onCreate.
    prepareVideo();
}

@Override
protected void onStart()
{
    super.onStart();
    // Runs on every start, including returns from other activities, and each run counts toward the
    // five-call limit.
    queryPermissions();
}

/**
 * Copies every SQL file with the second flag true, and the JSON files with that flag true only for
 * the first list entry; the third flag is false here, while handleNewVersion passes true.
 */
private void copyAssets()
{
    ExecutorService exe = Executors.newFixedThreadPool(1);
    exe.submit(new Runnable()
    {
        @Override
        public void run()
        {
            // copy the SQL files
            for(String fname : GlobalsLib.dbFilesList)
                Globals.CopyFromAssetsToExternalFilesDir(fname, true, false);

            // copy the JSON files
            for (String fname : GlobalsLib.jsonFilesList)
                Globals.CopyFromAssetsToExternalFilesDir(fname, fname.equals(GlobalsLib.jsonFilesList.get(0)), false);
        }
    });
    // Lets the submitted task finish and then releases the thread; it does not wait for the copy.
    exe.shutdown();
}

private void handleNewVersion()
{
    // Both version helpers fall back to Globals.version_android, so if both files are empty or
    // unreadable the strings match and nothing is recopied.
    if(assetsVersion().equals(workingVersion()))
        return;

    ExecutorService exe = Executors.newFixedThreadPool(1);
    exe.submit(new Runnable()
    {
        @Override
        public void run()
        {
            Globals.copyingFiles = true;

            // copy the SQL files
            for(String fname : GlobalsLib.dbFilesList)
                Globals.CopyFromAssetsToExternalFilesDir(fname,true, true);

            // copy the JSON files
            for (int i=1; i<GlobalsLib.jsonFilesList.size(); i++)
            {
                // The loop starts at index 1, skipping the first JSON entry; index 1 is merged as
                // Damma.json and every later entry as a subject file.
                String fname = GlobalsLib.jsonFilesList.get(i);
                String sresponseFiles = Globals.loadJsonFile(fname);
                String sresponseAssets = Globals.loadJsonFromAssets(fname);

                // A file is merged only when both the bundled and the working copy have content;
                // otherwise the working file is left as it is.
                if( ! sresponseAssets.isEmpty() && ! sresponseFiles.isEmpty())
                {
                    if(i == 1) // Damma.json
                        modifyDammaJsonFileAndSaveToFilesDir(sresponseFiles, sresponseAssets, fname);
                    else
                        modifySubjectJsonFileAndSaveToFilesDir(sresponseFiles, sresponseAssets, fname);
                }
            }
            Globals.copyingFiles = false;
        }
    });
    exe.shutdown();
}


/**
 * Saves the bundled Damma.json over the working one, carrying over the user's login and
 * subscription fields from the old "app" object. A parse error or any missing key throws before
 * the save, so the old file stays unchanged.
 */
private void modifyDammaJsonFileAndSaveToFilesDir(String sresponseFiles, String sresponseAssets, String fname)
{
    try {
        JSONObject responseJsonFiles  =  new JSONObject(sresponseFiles);
        JSONObject responseJsonAssets =  new JSONObject(sresponseAssets);
        JSONObject appFiles  = (JSONObject) responseJsonFiles.get("app");
        JSONObject appAssets = (JSONObject) responseJsonAssets.get("app");

        appAssets.put("loggedIn", appFiles.getBoolean("loggedIn"));
        appAssets.put("subscribed", appFiles.getBoolean("subscribed"));
        appAssets.put("user_account", appFiles.get("user_account"));
        appAssets.put("subscription_id", appFiles.get("subscription_id"));
        appAssets.put("subscription_type", appFiles.get("subscription_type"));
        appAssets.put("subscription_date", appFiles.get("subscription_date"));
        appAssets.put("subscription_expiry_date", appFiles.get("subscription_expiry_date"));
        appAssets.put("email", appFiles.get("email"));
        appAssets.put("userID", appFiles.get("userID"));

        Globals.saveJsonFile(responseJsonAssets, fname);

    } catch (Exception ex) {
        System.out.println("error: " + ex.toString());
    }
}


/**
 * Saves the bundled subject file, but for each bundled package whose zip_filename matches a
 * downloaded package in the working copy it keeps the working version and downloaded flag. Grades
 * must be keyed by position (grades[0] holds "grade_1") and so must packages (packages[2] holds
 * "package_3"); otherwise get throws and nothing is saved.
 */
private void modifySubjectJsonFileAndSaveToFilesDir(String sresponseFiles, String sresponseAssets, String fname)
{
    try {
        JSONObject responseJsonFiles  =  new JSONObject(sresponseFiles);
        JSONObject responseJsonAssets =  new JSONObject(sresponseAssets);
        JSONObject appFiles  = (JSONObject) responseJsonFiles.get("app");
        JSONObject appAssets = (JSONObject) responseJsonAssets.get("app");

        JSONArray gradesFiles = appFiles.getJSONArray("grades");
        JSONArray gradesAssets = appAssets.getJSONArray("grades");

        // take the assets data and keep the version and download state of packages already downloaded
        for (int i=0; i<gradesAssets.length(); i++) {
            JSONObject jgrade = gradesAssets.getJSONObject(i);
            JSONArray packagesAssets = ((JSONObject) jgrade.get(String.format(Locale.ENGLISH, "grade_%d", i + 1))).getJSONArray("packages");

            for (int j=0; j<packagesAssets.length(); j++) {
                JSONObject jpackage = packagesAssets.getJSONObject(j);
                JSONObject jpck = (JSONObject) jpackage.get(String.format(Locale.ENGLISH, "package_%d", j + 1));
                String sp = jpck.getString("zip_filename");

                String zipfound = "";
                // Scans all working grades and packages, and both loops stop as soon as zipfound
                // equals the bundled name.
                for (int i1 = 0; i1 < gradesFiles.length() && !sp.equals(zipfound); i1++) {
                    JSONObject jgradef = gradesFiles.getJSONObject(i1);
                    JSONArray packagesF = ((JSONObject) jgradef.get(String.format(Locale.ENGLISH, "grade_%d", i1 + 1))).getJSONArray("packages");

                    for (int j2 = 0; j2 < packagesF.length() && !sp.equals(zipfound); j2++) {
                        JSONObject jpackagef = packagesF.getJSONObject(j2);
                        JSONObject jpackagef1 = (JSONObject) jpackagef.get(String.format(Locale.ENGLISH, "package_%d", j2 + 1));
                        zipfound = jpackagef1.getString("zip_filename");
                        // A match that is not downloaded keeps the bundled values, and the search
                        // still ends there because zipfound now equals sp.
                        if (sp.equals(zipfound) && jpackagef1.getBoolean("downloaded")) {
                            jpck.put("version", jpackagef1.getDouble("version"));
                            jpck.put("downloaded", jpackagef1.getBoolean("downloaded"));
                        }
                    }
                }
            }
        }
        Globals.saveJsonFile(responseJsonAssets, fname);

    } catch (Exception ex) {
        System.out.println("error: " + ex.toString());
    }
}

/**
 * Reads version_android from the bundled Damma.json and falls back to Globals.version_android when
 * the asset is empty or fails to parse.
 */
private String assetsVersion()
{
    String version = Globals.version_android;

    try {
        String res = Globals.loadJsonFromAssets("Damma.json");

        if(! res.isEmpty())
        {
            JSONObject responseJson =  new JSONObject(res);
            JSONObject app = (JSONObject) responseJson.get("app");

            version = app.getString("version_android");
        }

    } catch (Exception ex) {
        System.out.println("error: " + ex.toString());
    }
    return version;
}

/**
 * Same as assetsVersion, but reads the working Damma.json from the files directory.
 */
private String workingVersion()
{
    String version = Globals.version_android;

    try {
        String res = Globals.loadJsonFile("Damma.json");

        if(! res.isEmpty())
        {
            JSONObject responseJson =  new JSONObject(res);
            JSONObject app = (JSONObject) responseJson.get("app");

            version = app.getString("version_android");
        }

    } catch (Exception ex) {
        System.out.println("error: " + ex.toString());
    }
    return version;
}

private void queryPermissions()
{
    // stop asking after a few attempts
    if(queryPermissionsCount++ > 4)
        return;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
    else{
        // Permission already held: playback starts.
        videoView.start();
    }
}

private void startApp()
{
    // wait until the files update has finished
    while(Globals.copyingFiles);

    if( ! Globals.loggedIn)
        startActivityForResult( new Intent(this, LoginActivity.class), LOGIN_ACTIVITY);
    else
    {
        // Opens grade selection only when the user was logged out at onCreate and has logged in
        // since; for example, alreadyLoggedIn false and loggedIn true gives true.
        Globals.open_selectGrade_scene = !alreadyLoggedIn;
        startActivityForResult( new Intent(this, Damma.class), DAMMA_ACTIVITY);
    }
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == READ_EXTERNAL_STORAGE_REQUEST_CODE)
    {
        // Granted starts the video; a denial that may still be explained asks again, subject to
        // the five-call limit; any other denial shows the settings dialog.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            videoView.start();
        else if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)){
            queryPermissions();
        }
        else // display pop to ask user on goto_Application_Settings it will open the permission page where user can enable permission setting
            needPermissionDialog();
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
}

@Override
protected void onResume()
{
    super.onResume();
}

private void goto_Application_Settings()
{
    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    Uri uri = Uri.fromParts("package", getPackageName(), null);
    i.setData(uri);
    startActivityForResult(i, REQUEST_PERMISSION_SETTING);
}

@Override
protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
{
    // Returning from settings checks the permission again, Damma closing ends this launcher, and
    // login leads on to startApp only if the user is now logged in.
    if(requestCode == REQUEST_PERMISSION_SETTING)
        queryPermissions();
    else if(requestCode == DAMMA_ACTIVITY)
        finish();
    else if(requestCode == LOGIN_ACTIVITY)
    {
        if(Globals.loggedIn)
            startApp();
        else
            finish();
    }
    super.onActivityResult(requestCode, resultCode, data);
}

/**
 * Dialog whose OK button opens this app's settings page and whose Cancel button finishes the
 * activity.
 */
private void needPermissionDialog()
{
    AlertDialog.Builder builder = new AlertDialog.Builder(StarterActivity.this);
    builder.setMessage(getResources().getString(R.string.app_settings_permission));
    builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            goto_Application_Settings();
        }
    });
    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    });
    // Back and outside taps cannot dismiss it, so one of the two buttons must be chosen.
    builder.setCancelable(false);
    builder.show();
}

/**
 * Binds videoView, sets its left margin to zero and plays the bundled intro from raw resources;
 * the cast needs a LinearLayout parent. Completion calls onVideoViewClick.
 */
public void prepareVideo()
{
    videoView =findViewById(R.id.simpleVideoView);
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoView.getLayoutParams();
    params.leftMargin = 0;
    videoView.setLayoutParams(params);
    videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro_v1080));
    videoView.start();

    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            onVideoViewClick(null);
        }
    });

    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
    {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            Toast.makeText(getApplicationContext(), "Oops An Error Occur While Playing Video...!!!", Toast.LENGTH_LONG).show(); // display a toast when an error is occured while playing an video
            // Returning false makes MediaPlayer also call the completion listener, so
            // onVideoViewClick still runs after a playback error.
            return false;
        }
    });
}

public void onVideoViewClick(View v)
{
    // While the update merge runs, the call does nothing.
    if( ! Globals.copyingFiles)
    {
        // Disabling the view stops a second call from starting startApp again.
        videoView.setEnabled(false);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                startApp();
            }
        });
        thread.start();
    }
}
}
