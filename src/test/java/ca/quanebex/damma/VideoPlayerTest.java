/*
 * Drives the engine's VideoPlayer activity under Robolectric through play, pause, a seek-bar drag,
 * leaving the screen and the home button. It checks the captured MediaPlayer and the play button
 * icon after each step.
 */
package ca.quanebex.damma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.cocos2dx.lib.VideoPlayer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 15: the engine's video player plays, pauses, seeks and closes. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest
{
    private static final String PATH = "/sdcard/Resources/lesson.mp4";
    private MediaPlayer player;

    @Before
    public void setUp()
    {
        Host.setUp();
        // The media is registered with a duration of 1000 ms and no preparation delay, so the seek
        // bar maximum must be 1000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Captures the MediaPlayer that the activity creates, so assertions can query its state
        // directly.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
    }

    @Test
    public void playsPausesSeeksAndCloses()
    {
        ActivityController<VideoPlayer> controller = Robolectric.buildActivity(VideoPlayer.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class).putExtra("video_path", PATH)).setup();
        VideoPlayer activity = controller.get();
        ImageButton play = activity.findViewById(R.id.playBt);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        assertEquals(1000, seekBar.getMax());

        play.performClick();
        assertPlaying(true, R.drawable.ui_zanti, play);

        // a drag on the seek bar pauses, seeks, and plays from there on release
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        assertFalse(player.isPlaying());
        // Progress of 600 from the user, followed by idling, must seek the player to 600 ms.
        drag.onProgressChanged(seekBar, 600, true);
        ShadowLooper.idleMainLooper();
        assertEquals(600, player.getCurrentPosition());
        drag.onStopTrackingTouch(seekBar);
        assertTrue(player.isPlaying());

        play.performClick();
        assertPlaying(false, R.drawable.ui_bof, play);

        // leaving the screen pauses; home closes it
        play.performClick();
        // Pausing while playing must stop playback and show the play icon again.
        controller.pause();
        assertPlaying(false, R.drawable.ui_bof, play);
        activity.findViewById(R.id.imageButton).performClick();
        assertTrue(activity.isFinishing());
        // Finishes the lifecycle so the activity releases its resources within the test.
        controller.stop().destroy();
    }

    private void assertPlaying(boolean playing, int icon, ImageButton play)
    {
        assertEquals(playing, player.isPlaying());
        // Compares the resource id the button background was loaded from.
        assertEquals(icon, shadowOf(play.getBackground()).getCreatedFromResId());
    }
}
