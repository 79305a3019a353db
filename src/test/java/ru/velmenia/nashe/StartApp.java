package ru.velmenia.nashe;

import android.view.View;

import org.junit.Test;

import java.io.File;

import ru.velmenia.stubs.TrackInfoServer;

/**
 * Starts the app as its host does, over the track-info server's sample files, and prints what the
 * screen shows. Run: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        TrackInfoServer server = new TrackInfoServer(new File("stubs/trackinfo"));
        try {
            MainActivity activity = launch();
            runBackground();
            View controls = header(activity);
            System.out.println("Play button: " + (backgroundOf(controls.findViewById(R.id.play_pause)) == R.drawable.play ? "play" : "pause"));
            System.out.println("Bitrate: " + text(controls, R.id.bitrate_text));
            System.out.println("Recent tracks:");
            System.out.print(rows(activity));
        } finally {
            server.stop();
        }
    }
}
