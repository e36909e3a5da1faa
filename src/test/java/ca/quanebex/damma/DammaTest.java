/*
 * Drives the game screen Damma under Robolectric. The tests write values into the
 * Cocos2dxGLSurfaceView as the game would, wait for Damma's timer to act on them through
 * GlobalsLib's flags and download queue, and run the DownloadService that Damma started with the
 * intent it recorded. Zips for the service are written into the folder that Host.setUp serves.
 * Results are checked in the files unpacked under the external files dir and in the downloaded
 * flags of the json files. Damma's timer keeps running across tests, so tearDown waits until
 * whatever is queued has had its service started.
 */
package ca.quanebex.damma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The game screen Damma and its relay (jobs 10-14): the test plays the game through the values in
 * Cocos2dxGLSurfaceView and the host by running the download service that Damma starts.
 */
@RunWith(RobolectricTestRunner.class)
public class DammaTest
{
    // math.json's package 1, as the game asks for it
    private static final Object[] PACKAGE = {"id", 1, "level", 0, "packageIndex", 0, "url", "https://packages.example/math_g1_p1.zip",
            "free", true, "subject", "math", "gradeName", "grade_1", "zip_filename", "math_g1_p1.zip", "version", 2,
            "package_size", 2048, "package_zip_size", 1024, "json_filename", "math.json", "download_subject_name", ""};

    private GlobalsLib globals;
    /**
     * served is where the tests put the zips to be fetched; dir is the external files dir where
     * they unpack and where the json files live.
     */
    private File served, dir;
    /**
     * Kept so that a test can destroy the screen or call its methods again.
     */
    private ActivityController<Damma> controller;

    @Before
    public void setUp()
    {
        served = Host.setUp();
        globals = (GlobalsLib) RuntimeEnvironment.getApplication();
        dir = globals.getExternalFilesDir(null);
        // Copies without overwrite, as at app start, so Damma finds Subjects.json, Damma.json and
        // math.json in the external files dir.
        for (String file : GlobalsLib.jsonFilesList)
            globals.CopyFromAssetsToExternalFilesDir(file, false, false);
    }

    // Damma's timer outlives its test: let it start the service for what it has queued now, not in a later test
    @After
    public void tearDown() throws Exception
    {
        // If neither holds within Host.waitFor's limit, the AssertionError fails this test here
        // and not a later one.
        Host.waitFor(() -> globals.serviceIsActive || globals.downloadList.isEmpty());
    }

    @Test
    public void relayAnswersTheGameAndOpensLoginWhenLoggedOut() throws Exception
    {
        Cocos2dxGLSurfaceView view = start();
        await(() -> opened(LoginActivity.class));
        // Sets both sides of the login handshake, the app's flag and the game's wait_log_in, then
        // the timer flags that Damma relays.
        globals.loggedIn = true;
        set(view, "wait_log_in", true);
        globals.stopYoyoAppLoginTimer = true;
        globals.open_selectGrade_scene = true;
        // open_selectGrade_scene reaching the game shows that the relay ran. logged_in and
        // wait_log_in show that it also passed on the login state.
        Host.waitFor(() -> view.GetBooleanFromCocos("open_selectGrade_scene"));
        assertTrue(view.GetBooleanFromCocos("logged_in"));
        assertFalse(view.GetBooleanFromCocos("wait_log_in"));
        set(view, "Subscribe_InApp", true);
        // Subscribe_InApp, raised by the game, makes Damma open ParentalGateActivity.
        Host.waitFor(() -> opened(ParentalGateActivity.class));
        set(view, "Subscribe_InApp", false);

        // a closed game screen no longer answers the game
        Host.waitFor(() -> globals.serviceIsActive);
        // After destroy, a flag set to true is still true 1.5 s later, so no timer consumed it.
        controller.destroy();
        globals.open_selectGrade_scene = true;
        Thread.sleep(1500);
        assertTrue(globals.open_selectGrade_scene);
    }

    @Test
    public void downloadsThePackageTheGameAsksFor() throws Exception
    {
        // The served zip holds one file under math_g1_p1/, which must unpack below
        // Resources/grade_1/ for package 1 of grade 1.
        zip("math_g1_p1.zip", "math_g1_p1/a.txt", "a");
        Cocos2dxGLSurfaceView view = start();
        queue(view, PACKAGE);
        runService();
        await(() -> view.GetBooleanFromCocos("Finish_Download_Package"));
        assertTrue(new File(dir, "Resources/grade_1/math_g1_p1/a.txt").isFile());
        // Package 1 in math.json is now marked downloaded.
        assertTrue(downloaded("math.json"));
    }

    @Test
    public void downloadsAllPackagesOfASubjectAfterAnAssetPackage() throws Exception
    {
        zip("math_g1_p1.zip", "math_g1_p1/a.txt", "a");
        zip("math_assets.zip", "math_assets/b.txt", "b");
        Cocos2dxGLSurfaceView view = start();
        set(view, "dlevel", 0, "dsubject", "math", "djson_filename", "math.json", "did", "1", "dgradeNames", "\"grade_1\"", "dIndexes", "0",
                "Download_All_Packages", true);
        // Two entries: the meta zip queued at start, plus the package that did, dgradeNames and
        // dIndexes pick from math.json.
        Host.waitFor(() -> globals.downloadList.size() == 2);
        set(view, PACKAGE);
        // An asset package: json_filename Damma.json and download_subject_name math, so finishing
        // it marks app.assets.math.
        queue(view, "id", 100, "url", "https://packages.example/math_assets.zip", "gradeName", "", "zip_filename", "math_assets.zip",
                "json_filename", "Damma.json", "download_subject_name", "math");
        runService();
        // the asset package goes before the queued ones
        await(() -> view.GetBooleanFromCocos("Finish_Download_Package"));
        assertTrue(new File(dir, "Resources/math_assets/b.txt").isFile());
        // At this point only the asset entry is marked; the queued subject package hasn't run yet.
        assertTrue(downloaded("Damma.json"));
        assertFalse(downloaded("math.json"));
        set(view, "Finish_Download_Package", false);
        // Once Finish_Download_Package is lowered, the rest of the queue runs and
        // Finish_Download_All_Packages rises.
        await(() -> view.GetBooleanFromCocos("Finish_Download_All_Packages"));
        assertTrue(new File(dir, "Resources/grade_1/math_g1_p1/a.txt").isFile());
        assertTrue(downloaded("math.json"));
    }

    @Test
    public void aMissingOrBadZipReportsDownloadError() throws Exception
    {
        // bad.zip is served but isn't a zip, and missing.zip isn't served at all.
        Files.write(new File(served, "bad.zip").toPath(), "not a zip".getBytes());
        Cocos2dxGLSurfaceView view = start();
        set(view, PACKAGE);
        for (String zip : new String[]{"missing.zip", "bad.zip"})
        {
            queue(view, "url", "https://packages.example/" + zip, "zip_filename", zip);
            runService();
            await(() -> view.GetBooleanFromCocos("download_error"));
            // Each failure sets download_error and names the failing zip in
            // Downloading_zip_filename.
            assertEquals(zip, view.GetStringFromCocos("Downloading_zip_filename"));
        }
        assertFalse(downloaded("math.json"));
    }

    @Test
    public void aDownloadRefusedForSpaceIsNotMadeAndKeepsTheNextQueued() throws Exception
    {
        zip("math_g1_p1.zip", "math_g1_p1/a.txt", "a");
        ShadowStatFs.registerStats(dir, 100000, 256, 256); // 1 MiB available of 400
        Cocos2dxGLSurfaceView view = start();
        set(view, PACKAGE);
        // 2 << 20 is 2 MiB, more than the 1 MiB free, so this request is refused.
        queue(view, "package_size", 2 << 20);
        queue(view, "package_size", 2048, "url", "https://packages.example/next.zip");
        runService();
        // The refused entry leaves the queue and the next one stays, as its only entry.
        await(() -> globals.downloadList.size() == 1);
        assertEquals("https://packages.example/next.zip", globals.downloadList.get(0).url);
        await(() -> view.GetBooleanFromCocos("storage_size_error"));
        Thread.sleep(1000); // time for a download wrongly started to end
        assertFalse(downloaded("math.json"));
        assertFalse(new File(dir, "Resources/grade_1").exists());
    }

    @Test
    public void removesTheFoldersOfTheDownloadedPackages() throws Exception
    {
        // Only pkg is expected to go; other, in the same grade folder, must stay.
        File pkg = new File(dir, "Resources/grade_1/math_g1_p1"), other = new File(dir, "Resources/grade_1/other");
        assertTrue(new File(pkg, "a").mkdirs() && other.mkdirs());
        Cocos2dxGLSurfaceView view = start();
        set(view, "uid", "1", "ugradeName", "grade_1", "ujson_filename", "math.json", "Un_Download_All_Packages", true);
        // A non-empty undownloadList shows that Damma took the request before the game lowers it.
        Host.waitFor(() -> !globals.undownloadList.isEmpty());
        set(view, "Un_Download_All_Packages", false);
        Host.waitFor(() -> !pkg.exists());
        assertTrue(other.exists());
    }

    @Test
    public void anExpiredSubscriptionIsStoppedAtGameStart() throws Exception
    {
        // A promo subscription whose expiry date has long passed, saved as subscribed.
        globals.subscribe_type = "promo";
        globals.subscription_id = "AB12-CD34";
        globals.subscription_expiry_date = "2000-01-01";
        globals.ModifyJson_SetSubscription();
        start();
        // Spaces are removed so that both compact and spaced JSON match.
        Host.waitFor(() -> globals.loadJsonFile("Damma.json").replace(" ", "").contains("\"subscribed\":false"));
        assertFalse(globals.subscribed);
    }

    @Test
    public void aNewerVersionInTheMetaZipOpensTheNotice() throws Exception
    {
        // version_android plus ".1" has one more component, which checkForNewDammaUpdate compares
        // as 1 against a padded 0, so it is newer.
        zip("nGssU40+", "Damma.json", "{\"app\":{\"version_android\":\"" + globals.version_android + ".1\"}}");
        start();
        runService();
        await(() -> opened(DammaNewVersionActivity.class));
    }

    @Test
    public void anEqualOrOlderVersionIsNoUpdate() throws Exception
    {
        Cocos2dxGLSurfaceView view = null;
        // The first pass serves the same version and the second an older one. The second pass
        // reuses the screen and queues the meta zip again through DownloadJsonFiles.
        for (String version : new String[]{globals.version_android, "1.0"})
        {
            zip("nGssU40+", "Damma.json", "{\"app\":{\"version_android\":\"" + version + "\"}}");
            if (view == null)
                view = start();
            else
                controller.get().DownloadJsonFiles(view);
            runService();
            await(() -> globals.downloadList.isEmpty());
            // The unpacked file shows the download really ran before the check found no update.
            assertTrue(globals.loadJsonFile("Resources/Damma.json").contains("\"" + version + "\""));
            assertFalse(globals.newDammaVersion || opened(DammaNewVersionActivity.class));
        }
    }

    // starts the game screen and waits for the meta zip that it queues first; returns the game's view
    private Cocos2dxGLSurfaceView start() throws Exception
    {
        // setup runs create, start and resume, which starts Damma's timer.
        controller = Robolectric.buildActivity(Damma.class).setup();
        Host.waitFor(() -> globals.downloadList.size() == 1);
        // The game's view is the first child of the content frame.
        return (Cocos2dxGLSurfaceView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    // the game's values: String, Boolean or Integer
    private static void set(Cocos2dxGLSurfaceView view, Object... values)
    {
        // Values alternate key and value; anything that is neither a String nor a Boolean is cast
        // to Integer.
        for (int i = 0; i < values.length; i += 2)
        {
            String key = (String) values[i];
            if (values[i + 1] instanceof String)
                view.SendStringToCocos(key, (String) values[i + 1]);
            else if (values[i + 1] instanceof Boolean)
                view.SendBooleanToCocos(key, (Boolean) values[i + 1]);
            else
                view.SendIntegerToCocos(key, (Integer) values[i + 1]);
        }
    }

    // the game asks for a package and lowers Download_Package once Damma has queued it
    private void queue(Cocos2dxGLSurfaceView view, Object... values) throws Exception
    {
        // Waiting for the list to grow past its earlier size, then lowering Download_Package,
        // keeps the timer from queueing the same request twice.
        int queued = globals.downloadList.size();
        set(view, values);
        set(view, "Download_Package", true);
        Host.waitFor(() -> globals.downloadList.size() > queued);
        set(view, "Download_Package", false);
    }

    // the host runs the service that this Damma started (a timer left from another test may have started one too)
    private void runService() throws Exception
    {
        await(() -> globals.serviceIsActive && shadowOf(globals).peekNextStartedService() != null);
        // Takes the intent Damma recorded and clears the others, so a later call can't pick up a
        // stale one. startCommand then runs the download for this test.
        Intent intent = shadowOf(globals).getNextStartedService();
        shadowOf(globals).clearStartedServices();
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    // waits, letting delayed work on the main looper run
    private static void await(Callable<Boolean> condition) throws Exception
    {
        Host.waitFor(() ->
        {
            // Advances the looper clock by 100 ms per poll, so delayed posts become due, which
            // Host.waitFor's plain idle doesn't do.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    private boolean opened(Class<?> screen)
    {
        // Consumes started intents until one matches. Intents read before are gone, so each call
        // sees only screens opened since the last call.
        for (Intent intent; (intent = shadowOf(globals).getNextStartedActivity()) != null; )
            if (intent.getComponent().getClassName().equals(screen.getName()))
                return true;
        return false;
    }

    private boolean downloaded(String jsonFile)
    {
        // Any entry marked downloaded in the file counts.
        return globals.loadJsonFile(jsonFile).replace(" ", "").contains("\"downloaded\":true");
    }

    private void zip(String name, String entry, String text) throws IOException
    {
        // Writes a zip with a single entry into the served folder, replacing any earlier file of
        // that name.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(served, name))))
        {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes());
        }
    }
}
