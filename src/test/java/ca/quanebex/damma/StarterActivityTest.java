/*
 * Checks StarterActivity under Robolectric along three paths. The first is a first start with
 * storage granted: the bundled JSON files must be copied out, and the end of the video opens
 * LoginActivity, whose result then decides between Damma and closing. The second is a start over
 * files written as by an older version: the test asserts that the user and subscription fields and
 * the downloaded package state survive, while assets, version and URL come from the bundle. The
 * third is denial of the storage permission, answered through the request intent that the activity
 * shadow records. Results go back to the screen with receiveResult on that shadow.
 */
package ca.quanebex.damma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 1: the start screen copies and merges the bundled data, then opens login or the game. */
@RunWith(RobolectricTestRunner.class)
public class StarterActivityTest
{
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * The platform carries the requested permission names in this extra of the request intent;
     * deny reads it and sends it back in its answer.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private GlobalsLib globals;

    /**
     * Runs before every test; the cast below holds only while the manifest names GlobalsLib as the
     * application class.
     */
    @Before
    public void setUp()
    {
        Host.setUp();
        globals = (GlobalsLib) RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstStartCopiesDataAndOpensLoginThenGameOrCloses() throws Exception
    {
        // Granted before the activity is built, so setup already finds storage readable and no
        // request is left pending.
        shadowOf(globals).grantPermissions(READ);
        StarterActivity activity = Robolectric.buildActivity(StarterActivity.class).setup().get();
        // Compares the full text of each bundled asset with its copy, so the copy must match it
        // exactly, formatting included.
        for (String name : GlobalsLib.jsonFilesList)
            Host.waitFor(() -> globals.loadJsonFromAssets(name).equals(globals.loadJsonFile(name)));

        VideoView video = activity.findViewById(R.id.simpleVideoView);
        // The completion listener is called directly with a null MediaPlayer to act as the end of
        // the video.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // The returned intent is kept because receiveResult matches a result to the request that
        // used this same intent.
        Intent login = nextStarted(activity);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // login came back signed in: the game opens on the grade selection scene
        globals.loggedIn = true;
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals(Damma.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(globals.open_selectGrade_scene);

        // login came back signed out: the app closes
        globals.loggedIn = false;
        // The same login intent is reused for a second result, and this time the screen must
        // finish.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newVersionKeepsLoginSubscriptionAndDownloadedPackages() throws Exception
    {
        // The bundled version string is kept so the wait below can tell when the stored file has
        // been rewritten from the bundle.
        JSONObject damma = new JSONObject(globals.loadJsonFromAssets("Damma.json"));
        String version = damma.getJSONObject("app").getString("version_android");
        // Makes the stored file look like one from version 1.0.9, with a signed-in, subscribed
        // user, and with no assets key.
        damma.getJSONObject("app").put("version_android", "1.0.9").put("loggedIn", true).put("subscribed", true)
                .put("email", "kid@example.com").put("userID", "u7").put("user_account", "acc")
                .put("subscription_id", "damma_annual").put("subscription_type", "yearly")
                .put("subscription_date", "2024-01-01").put("subscription_expiry_date", "2099-01-01")
                .remove("assets");
        JSONObject math = new JSONObject(globals.loadJsonFromAssets("math.json"));
        // Marks the first package as downloaded at version 2.5 with an old URL. After the start,
        // downloaded and 2.5 must remain while the URL must come from the bundle.
        package1(math).put("downloaded", true).put("version", 2.5).put("url", "https://old.example/p.zip");
        // Written before the activity is built, so the start merges over these files and does not
        // simply copy the bundle.
        write("Damma.json", damma);
        write("math.json", math);

        shadowOf(globals).grantPermissions(READ);
        StarterActivity activity = Robolectric.buildActivity(StarterActivity.class).setup().get();
        // The version test is a substring check on the raw file. copyingFiles must also be false,
        // so the other files are done as well.
        Host.waitFor(() -> globals.loadJsonFile("Damma.json").contains(version) && !globals.copyingFiles);

        JSONObject app = new JSONObject(globals.loadJsonFile("Damma.json")).getJSONObject("app");
        assertTrue(app.has("assets"));
        // Each key is compared with the value written above, and the key is used as the assertion
        // message.
        for (String key : new String[]{"loggedIn", "subscribed", "email", "userID", "user_account", "subscription_id",
                "subscription_type", "subscription_date", "subscription_expiry_date"})
            assertEquals(key, damma.getJSONObject("app").get(key), app.get(key));
        JSONObject p = package1(new JSONObject(globals.loadJsonFile("math.json")));
        assertTrue(p.getBoolean("downloaded"));
        assertEquals(2.5, p.getDouble("version"), 0);
        assertTrue(p.getString("url").contains("packages.example"));

        // signed in before the start: a tap opens the game, not on the grade selection scene
        activity.findViewById(R.id.simpleVideoView).performClick();
        assertEquals(Damma.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertFalse(globals.open_selectGrade_scene);
    }

    @Test
    public void deniedPermissionAsksAgainThenOffersSettings() throws Exception
    {
        // denied with a rationale: asked again, five requests in all
        shadowOf(globals.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        StarterActivity activity = Robolectric.buildActivity(StarterActivity.class).setup().get();
        int requests = 0;
        // Each loop denies one pending request. With a rationale shown, the screen asks again
        // until it has made five requests in all.
        while (deny(activity))
            requests++;
        assertEquals(5, requests);

        // denied for good: the settings dialog; OK opens the app's settings page, back from it the app asks again
        shadowOf(globals.getPackageManager()).setShouldShowRequestPermissionRationale(READ, false);
        // A new screen is built after the rationale is switched off, so the first denial is taken
        // as final.
        activity = Robolectric.buildActivity(StarterActivity.class).setup().get();
        assertTrue(deny(activity));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", globals.getPackageName(), null), settings.getData());
        // A cancelled return from the settings page must lead to another request, which the next
        // deny finds.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);

        // denied again: Cancel in the dialog closes the app
        assertTrue(deny(activity));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    // answers the app's pending storage permission request with a denial; false if none is pending
    private static boolean deny(Activity activity)
    {
        // getNextStartedActivity removes the intent it returns, so each request is answered only
        // once.
        Intent request = shadowOf(activity).getNextStartedActivity();
        if (request == null)
            return false;
        assertEquals(READ, request.getStringArrayExtra(NAMES)[0]);
        // The platform reads these two extras from the result and hands a denial of READ to
        // onRequestPermissionsResult.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(NAMES, new String[]{READ})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
        return true;
    }

    // the app starts it from a worker thread: the request code is recorded after the intent, then this entry
    private static Intent nextStarted(Activity activity) throws Exception
    {
        // A one-element array lets the lambda hand the found entry out. The condition is polled
        // until an entry appears.
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        Host.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return next[0].intent;
    }

    /**
     * Follows app.grades[0].grade_1.packages[0].package_1 and throws JSONException if any level is
     * missing.
     */
    private static JSONObject package1(JSONObject subject) throws Exception
    {
        return subject.getJSONObject("app").getJSONArray("grades").getJSONObject(0).getJSONObject("grade_1")
                .getJSONArray("packages").getJSONObject(0).getJSONObject("package_1");
    }

    private void write(String name, JSONObject json) throws Exception
    {
        // The app's external files root, the same place loadJsonFile is expected to read from.
        // mkdirs covers a folder that does not exist yet, and writeString replaces any earlier
        // file.
        File dir = globals.getExternalFilesDir(null);
        dir.mkdirs();
        Files.writeString(new File(dir, name).toPath(), json.toString());
    }
}
