package ca.quanebex.damma;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under Robolectric, its host here (the README's start command). It launches the
 * manifest's launcher activity and plays the host's part: it grants the storage permission that is
 * asked for, ends the intro video, and opens each screen that the app starts, printing it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    /**
     * Robolectric only grants here. No dialog is shown and no callback comes, so the test delivers
     * the permission result by hand.
     */
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = open(intent);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Granting on the shadow only changes the permission state, so the result callback is
        // called by hand with a matching grant.
        screen.onRequestPermissionsResult(1001, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Robolectric plays no video, so its end is signalled by calling the completion listener
        // directly, with null for the MediaPlayer.
        shadowOf((VideoView) screen.findViewById(R.id.simpleVideoView)).getOnCompletionListener().onCompletion(null);

        // The loop ends when a screen starts nothing within five seconds; that last screen stays
        // open.
        while ((intent = nextScreen(screen)) != null)
            screen = open(intent);
    }

    private static Activity open(Intent intent) throws ClassNotFoundException
    {
        System.out.println("screen: " + intent.getComponent().getClassName());
        // asSubclass throws ClassCastException if the started component is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // the screen that the app starts from this one within five seconds (not the permission request), or null
    private static Intent nextScreen(Activity screen) throws InterruptedException
    {
        // 50 rounds of 100 ms give the five seconds. The sleep lets other threads post work, and
        // the next idle runs it.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null)
                return next;
            Thread.sleep(100);
        }
        return null;
    }
}
