/*
 * Checks the main screen's state right after a first launch on a fresh app: the radio controls in
 * the list header, the default 128 kbps bitrate, the launch counter and the posted notification.
 */
package ru.velmenia.nashe;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import ru.velmenia.data.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    @Test
    public void mainScreenShowsRadioControlsAndPostsNotification() {
        MainActivity activity = launch();

        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Header and footer counts are one each, which the base's header and rows helpers rely on.
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(1, list.getFooterViewsCount());
        View controls = header(activity);
        assertEquals(R.drawable.play, backgroundOf(controls.findViewById(R.id.play_pause)));
        assertEquals(View.GONE, controls.findViewById(R.id.buffering_text).getVisibility());
        assertEquals("128 kbps", text(controls, R.id.bitrate_text));
        assertNotNull(controls.findViewById(R.id.ad_view));
        // Preferences start empty in each test, so one launch makes the count 1.
        assertEquals(1, Prefs.getInstance(activity).getShPrefs().getInt("launchCountSinceRateAlert", 0));

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted on launch, before anything has been played.
        assertNotNull(shadowOf(notifications).getNotification(NasheNotification.NOTIFICATION_ID));
    }
}
