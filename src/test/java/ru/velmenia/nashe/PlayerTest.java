/*
 * Drives playback from the header's play button, the bitrate switch, the posted notification and
 * the phone's call state. It checks the shadow media player, the controller singleton's isPlaying
 * and the drawables on the buttons. Timing rests on the base's media info: preparing takes 1000
 * ms, so idle(1000) after a start reaches STARTED. These tests wait idle(500) after a stop. Where
 * a test expects the player in END, it also runs background tasks before asserting.
 */
package ru.velmenia.nashe;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import java.util.HashSet;
import java.util.Set;

import ru.velmenia.data.Prefs;
import ru.velmenia.data.RadioStreamController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends AppTestBase {

    private static boolean isPlaying() {
        // Passes null as the context; every test calls this only after launch.
        return RadioStreamController.getInstance(null).isPlaying();
    }

    private static Notification posted(Context context) {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getNotification(NasheNotification.NOTIFICATION_ID);
    }

    /** The posted notification's views, as the status bar shows them. */
    private static View shown(Context context) {
        // Applies the notification's RemoteViews into a new view tree on each call, so a test
        // reads it again after the notification changes.
        return posted(context).contentView.apply(context, null);
    }

    @Test
    public void playButtonStartsStreamAndNextTapFadesItOut() throws Exception {
        View controls = header(launch());
        View button = controls.findViewById(R.id.play_pause);

        button.performClick();
        // With preparation taking 1000 ms, idle(0) only reaches the buffering state.
        idle(0);
        assertEquals(View.VISIBLE, controls.findViewById(R.id.buffering_text).getVisibility());
        idle(1000);
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer.getState());
        assertEquals(DataSource.toDataSource(STREAM_128), lastPlayer.getDataSource());
        assertEquals(View.GONE, controls.findViewById(R.id.buffering_text).getVisibility());
        assertEquals(R.drawable.pause, backgroundOf(button));
        // A real sleep, not looper time: the volume ramp runs on timer threads, and a value
        // strictly between 0 and 1 shows the fade-in under way.
        Thread.sleep(300);
        float volume = lastPlayer.getLeftVolume();
        assertTrue("volume " + volume, volume > 0 && volume < 1);

        button.performClick();
        idle(500);
        // The looper time lets the fade-out end, and the background run brings the player to END.
        runBackground();
        assertEquals(ShadowMediaPlayer.State.END, lastPlayer.getState());
        assertEquals(R.drawable.play, backgroundOf(button));
    }

    /** The threads of the fade timers, and of any other timer, alive now. */
    private static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" plus a number, so this may also catch
            // timers the app did not start.
            if (thread.getName().startsWith("Timer-")) timers.add(thread);
        }
        return timers;
    }

    @Test
    public void restartAndStopEndEveryFade() throws Exception {
        // Taken before launch, so only threads started by this test are checked.
        Set<Thread> before = timers();
        View controls = header(launch());
        controls.findViewById(R.id.play_pause).performClick();
        idle(1000);
        ((Switch) controls.findViewById(R.id.bitrate_switch)).toggle();
        idle(1000);
        controls.findViewById(R.id.play_pause).performClick();
        idle(500);

        Set<Thread> started = timers();
        started.removeAll(before);
        for (Thread timer : started) {
            // Waits up to 1000 ms of real time; a thread still alive fails the test under its
            // name.
            timer.join(1000);
            assertFalse(timer.getName(), timer.isAlive());
        }
    }

    @Test
    public void playRightAfterStopKeepsPlaying() {
        View button = header(launch()).findViewById(R.id.play_pause);
        button.performClick();
        idle(1000);
        button.performClick();
        // 100 ms is inside the 500 ms the stop is given, so the next tap lands while the fade-out
        // is still under way.
        idle(100);
        button.performClick();
        // A full preparation later the new start must have won over the earlier stop.
        idle(1000);
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer.getState());
        assertEquals(R.drawable.pause, backgroundOf(button));
    }

    @Test
    public void streamErrorStopsPlayback() {
        View controls = header(launch());
        View button = controls.findViewById(R.id.play_pause);
        button.performClick();
        // The error comes while still preparing, since 1000 ms have not passed.
        idle(0);

        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        runBackground();
        assertFalse(isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, lastPlayer.getState());
        assertEquals(View.GONE, controls.findViewById(R.id.buffering_text).getVisibility());
        assertEquals(R.drawable.play, backgroundOf(button));
    }

    @Test
    public void bitrateSwitchSavesChoiceAndRestartsPlayingStream() {
        View controls = header(launch());
        controls.findViewById(R.id.play_pause).performClick();
        idle(1000);

        ((Switch) controls.findViewById(R.id.bitrate_switch)).toggle();
        // Time for the 64 kbps stream to prepare after the restart.
        idle(1000);
        assertEquals("64 kbps", text(controls, R.id.bitrate_text));
        assertEquals(DataSource.toDataSource(STREAM_64), lastPlayer.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer.getState());

        ShadowMediaPlayer playing = lastPlayer;
        View relaunched = header(launch());
        // A second launch creates no player, so the stream started before survives the new
        // activity.
        assertSame(playing, lastPlayer);
        assertFalse(((Switch) relaunched.findViewById(R.id.bitrate_switch)).isChecked());
        assertEquals("64 kbps", text(relaunched, R.id.bitrate_text));

        // The label takes taps too: one tap switches to 128 kbps and saves it, with no looper time
        // needed.
        relaunched.findViewById(R.id.bitrate_text).performClick();
        assertEquals(RadioStreamController.BITRATE.B128, Prefs.getInstance(null).getCurrentBitrate());
        assertEquals("128 kbps", text(relaunched, R.id.bitrate_text));
    }

    @Test
    public void notificationTogglesPlaybackAndOpensApp() throws Exception {
        MainActivity activity = launch();

        shown(activity).findViewById(R.id.notif_play_pause).performClick();
        // Starting from the notification needs the same 1000 ms of preparation as the header
        // button.
        idle(1000);
        assertTrue(isPlaying());
        View content = shown(activity);
        // Read from views applied after playback began, so the button shows the pause drawable.
        ImageView button = (ImageView) content.findViewById(R.id.notif_play_pause);
        assertEquals(R.drawable.pause, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        idle(500);
        assertFalse(isPlaying());

        // The logo text opens the main screen.
        content.findViewById(R.id.notif_logo_text).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // Sends what the system sends when the notification is dismissed; after the looper runs,
        // nothing is posted under the id.
        posted(activity).deleteIntent.send();
        idle(0);
        assertNull(posted(activity));
    }

    @Test
    public void tapStopsPlaybackStartedFromNotification() {
        MainActivity activity = launch();
        shown(activity).findViewById(R.id.notif_play_pause).performClick();
        idle(1000);

        View button = header(activity).findViewById(R.id.play_pause);
        // The header follows playback started elsewhere, so a single tap stops it instead of
        // starting a second stream.
        button.performClick();
        idle(500);
        assertFalse(isPlaying());
        assertEquals(R.drawable.play, backgroundOf(button));
    }

    @Test
    public void callStopsPlaybackAndIdleResumesOnlyWhatTheCallStopped() {
        MainActivity activity = launch();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        View button = header(activity).findViewById(R.id.play_pause);
        button.performClick();
        idle(1000);

        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A ringing call stops playback within the 500 ms a stop is given; back to idle, the same
        // 1000 ms as a fresh start bring it back.
        idle(500);
        assertFalse(isPlaying());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(1000);
        assertTrue(isPlaying());

        // An answered call: off-hook comes after the fade has released the player.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(500);
        // The player is already stopped when the call is answered, yet the later idle state still
        // resumes it, since the call did the stopping.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle(500);
        assertFalse(isPlaying());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(1000);
        assertTrue(isPlaying());

        // Stopped by the user, who then takes a call: nothing resumes.
        button.performClick();
        idle(500);
        assertFalse(isPlaying());
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // No looper time passes between the two states, and none before the check.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(isPlaying());
    }
}
