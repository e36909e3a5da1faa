package ca.quanebex.damma;

import android.app.Application;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/**
 * The host's part that the tests play: media the players can open, the stand-in server, fresh
 * stand-ins, and waiting for work that the app does on other threads.
 */
final class Host
{
    private Host()
    {
    }

    /** Registers the app's raw media, empties the stand-ins' stores, starts the server; returns the folder it serves. */
    static File setUp()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Each raw clip is registered as 1000 ms long and ready at once, so the players can open
        // it.
        for (int raw : new int[]{R.raw.intro_v1080, R.raw.parental_gate, R.raw.login_bg})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + raw)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Reset every test so no user or purchase carries over.
        FirebaseAuth.reset();
        BillingClient.reset();
        File served = new File(app.getCacheDir(), "served");
        served.mkdirs();
        StandInServer.start(served);
        return served;
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // 200 rounds of 50 ms make about ten seconds.
        for (int i = 0; i < 200; i++) {
            // Runs due main-looper work before each check, so callbacks posted there can change
            // the condition.
            ShadowLooper.idleMainLooper();
            if (condition.call())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
