package ru.velmenia.nashe;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
            ListView list = (ListView) activity.findViewById(R.id.listView);
            for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
                View row = list.getAdapter().getView(i, null, list);
                System.out.println(text(row, R.id.time_tv) + "  " + text(row, R.id.artist_tv) + " - " + text(row, R.id.song_tv));
            }
        } finally {
            server.stop();
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
