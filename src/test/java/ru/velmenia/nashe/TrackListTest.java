/*
 * Checks the list of recent tracks against a local TrackInfoServer serving a temporary folder.
 * Tests write the served files before the download or poll runs: nashe_last_tracks.txt for the
 * list, nashe.txt for the current track. The default time zone is set to GMT+01:00 while each test
 * runs, so converted times are fixed. Moving the looper 10 seconds lets the poll fire, and
 * runBackground runs its download. The last two tests call the parsers directly.
 */
package ru.velmenia.nashe;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;

import ru.velmenia.data.JSONDownloader;
import ru.velmenia.data.Track;
import ru.velmenia.data.TrackManager;
import ru.velmenia.stubs.TrackInfoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class TrackListTest extends AppTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TrackInfoServer server;
    private TimeZone zone;

    @Before
    public void startServer() throws Exception {
        // serve writes under info/, which the server maps to request paths starting with /info/.
        folder.newFolder("info");
        server = new TrackInfoServer(folder.getRoot());
        zone = TimeZone.getDefault();
        // The default time zone is JVM-wide, so stopServer puts the saved one back for later
        // tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
    }

    @After
    public void stopServer() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    private void serve(String name, String body) throws Exception {
        // Replaces any earlier file; the server reads it for each request, so the next download
        // sees the change.
        Files.write(new File(folder.getRoot(), "info/" + name).toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void listShowsRecentTracksInDeviceTime() throws Exception {
        serve("nashe_last_tracks.txt", "<li>21:05 Kino - Gruppa krovi</li>\n<li>20:58 Aria - Angel - live</li>\n");
        MainActivity activity = launch();
        runBackground();

        // A served 21:05 shows as 19:05, two hours earlier, and " - live" stays in the song, so
        // only the first " - " splits artist from song.
        assertEquals("19:05 Kino - Gruppa krovi\n18:58 Aria - Angel - live\n", rows(activity));
    }

    @Test
    public void pollPutsNewCurrentTrackOnTopOnce() throws Exception {
        serve("nashe_last_tracks.txt", "<li>21:05 Kino - Gruppa krovi</li>\n");
        MainActivity activity = launch();
        runBackground();
        // Kept to show later that the poll builds a new list rather than adding to this one.
        List<Track> shown = TrackManager.getInstance(activity).getTracks();

        // The spaces around the artist are trimmed before display.
        serve("nashe.txt", "{\"artist\": \" DDT \", \"song\": \"Osen\"}");
        idle(10000);
        runBackground();
        // The poll's background step replaces the list the screen reads instead of changing it.
        assertEquals(1, shown.size());
        String afterFirstPoll = rows(activity);
        assertEquals(2, afterFirstPoll.split("\n").length);
        // substring(6) drops the five-character time and its space.
        assertEquals("DDT - Osen", afterFirstPoll.split("\n")[0].substring(6));

        idle(10000);
        runBackground();
        // The same current track polled again adds no row.
        assertEquals(afterFirstPoll, rows(activity));
    }

    @Test
    public void pollEndsWithTheScreen() throws Exception {
        serve("nashe_last_tracks.txt", "<li>21:05 Kino - Gruppa krovi</li>\n");
        // Destroyed right after setup, so no poll should follow.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        runBackground();

        serve("nashe.txt", "{\"artist\": \"DDT\", \"song\": \"Osen\"}");
        idle(10000);
        runBackground();
        // Only the track from the first download remains.
        assertEquals(1, TrackManager.getInstance(null).getTracks().size());
    }

    @Test
    public void failedDownloadKeepsTheList() throws Exception {
        serve("nashe_last_tracks.txt", "<li>21:05 Kino - Gruppa krovi</li>\n");
        MainActivity activity = launch();
        runBackground();
        // The server now answers 404 for the list.
        new File(folder.getRoot(), "info/nashe_last_tracks.txt").delete();

        TrackManager.getInstance(activity).downloadTrackList();
        runBackground();
        assertEquals("19:05 Kino - Gruppa krovi\n", rows(activity));
    }

    @Test
    public void trackListSkipsLinesThatDoNotMatch() {
        // A line counts only with a time, an artist and a song: "news at ten" and the timeless
        // "Kino - Zvezda" are skipped.
        List<Track> tracks = Track.parseTrackList("<ul><li>news at ten</li><li>21:05 Kino - Gruppa krovi</li><li>Kino - Zvezda</li>");
        assertEquals(1, tracks.size());
        assertEquals("Kino", tracks.get(0).artist);
    }

    @Test
    public void bodyThatIsNotJsonGivesNull() throws Exception {
        serve("nashe.txt", "<html>busy</html>");
        // A null context here; the HTML body yields null instead of an exception.
        assertNull(new JSONDownloader(null).syncDownloadAndParseJsonObject(TrackManager.UPDATE_CURRENT_TRACK_URL));
    }
}
