/*
 * Resets the app before every test, so tests share one process without sharing state. It nulls the
 * static singleton fields, holds AsyncTask work in a paused executor, registers both stream URLs
 * with the shadow media player, and records the shadow of each new player. Tests then launch the
 * screen and advance the main looper with idle. They run queued tasks with runBackground and read
 * controls and track rows back out of the list's adapter.
 */
package ru.velmenia.nashe;

import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

import ru.velmenia.data.NashePhoneStateListener;
import ru.velmenia.data.Prefs;
import ru.velmenia.data.RadioStreamController;
import ru.velmenia.data.TrackManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts each test on a fresh app: the app's singletons are static and outlive a test, the two
 * stream URLs are known to the media player, and background tasks run when {@link #runBackground}
 * says so.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The data sources that playback tests compare the player against; only these two URLs get
     * media info in startFreshApp.
     */
    static final String STREAM_128 = "http://stream.radio.example/live-128.mp3";
    static final String STREAM_64 = "http://stream.radio.example/live-64.mp3";

    /**
     * Work submitted here waits until runAll, so a test decides when background steps happen.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Reassigned by the create listener, so after a stream restart it holds the newest player and
     * not the first one.
     */
    ShadowMediaPlayer lastPlayer;

    @Before
    public void startFreshApp() throws Exception {
        // getDeclaredField throws NoSuchFieldException for a class without an instance field, and
        // that fails the setup rather than leaving a stale singleton.
        for (Class<?> singleton : new Class<?>[] {RadioStreamController.class, TrackManager.class,
                Prefs.class, NasheNotification.class, NashePhoneStateListener.class}) {
            setStatic(singleton, "instance");
        }
        // LocalBroadcastManager keeps its own singleton in mInstance, cleared for the same reason.
        setStatic(LocalBroadcastManager.class, "mInstance");
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The duration of 3600000 ms is one hour.
        for (String url : new String[] {STREAM_128, STREAM_64}) {
            // Preparing the stream takes a second, so buffering shows before playing.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 1000));
        }
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                lastPlayer = shadow;
            }
        });
    }

    /**
     * Works on private fields too; passing null as the target is valid only because the field is
     * static.
     */
    private static void setStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Each call builds a new activity through create, start and resume, while cleared singletons
     * persist until the next test.
     */
    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the background tasks, then what they hand to the main thread. */
    void runBackground() {
        background.runAll();
        // Runs at once whatever the finished tasks posted to the main looper.
        idle(0);
    }

    static void idle(long millis) {
        // Moves the paused looper's clock forward and runs each message that falls due; idle(0)
        // runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The list's header: the radio controls. */
    static View header(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Position 0 of the adapter is the header, the only one the list has.
        return list.getAdapter().getView(0, null, list);
    }

    /** The list's rows, one line each: time, artist - song. */
    static String rows(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        StringBuilder rows = new StringBuilder();
        // Skips the header at 0 and the footer at the last position: with two tracks the count is
        // 4, so i takes 1 and 2.
        for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(text(row, R.id.time_tv)).append(' ').append(text(row, R.id.artist_tv))
                    .append(" - ").append(text(row, R.id.song_tv)).append('\n');
        }
        return rows.toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static int backgroundOf(View view) {
        // Resource id the background was inflated from, compared with R.drawable.play or
        // R.drawable.pause.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }
}
