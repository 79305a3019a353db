/*
 * Covers the dialog that asks the user to rate the app. Two saved preferences drive it: launches
 * since the dialog and when it was last shown. Each button test saves nine launches, so the next
 * launch counts a tenth and shows the dialog. It presses one button, then launches again with a
 * 19-hour-old stamp to see whether the button turned the dialog off.
 */
package ru.velmenia.nashe;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.velmenia.data.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RateAppTest extends AppTestBase {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;

    private static Prefs prefs() {
        return Prefs.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Saves launch counts and the last show's stamp as earlier launches and shows left them. */
    private static void saveHistory(int launches, long shownAt) {
        SharedPreferences.Editor editor = prefs().getShPrefs().edit();
        // commit writes at once, so the next launch reads these values.
        editor.putInt("launchCountSinceRateAlert", launches).putLong("rateAlertShownAtTimestamp", shownAt).commit();
    }

    /** Launches the app for the tenth time, the dialog last shown 19 hours ago, and returns the dialog shown. */
    private static AlertDialog launchTenthTimeLater() {
        // Nine saved plus this launch make ten, and 19 hours clears the 18-hour gap.
        saveHistory(9, System.currentTimeMillis() - 19 * HOUR);
        // Drops dialogs from earlier launches, so null means this launch showed none.
        ShadowAlertDialog.reset();
        launch();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void launchTenthTimeAndPress(int button) {
        // A stamp of 0 is long past, so only the launch count decides.
        saveHistory(9, 0);
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void okOpensStorePageAndDisablesDialog() {
        launchTenthTimeAndPress(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=ru.velmenia.nashe", store.getDataString());

        // The count and the time both allow a dialog, yet none shows.
        assertNull(launchTenthTimeLater());
    }

    @Test
    public void laterOnlyClosesDialog() {
        launchTenthTimeAndPress(AlertDialog.BUTTON_NEUTRAL);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        assertNotNull(launchTenthTimeLater());
    }

    @Test
    public void noDisablesDialog() {
        launchTenthTimeAndPress(AlertDialog.BUTTON_NEGATIVE);

        assertNull(launchTenthTimeLater());
    }

    @Test
    public void dialogNeedsTenLaunchesAndEighteenHours() {
        long now = System.currentTimeMillis();
        saveHistory(9, 0);
        // The time is long past, but nine launches are too few.
        assertFalse(prefs().isNeedToShowRateAlert());
        saveHistory(10, now - 17 * HOUR);
        // Ten launches, but 17 hours is under 18.
        assertFalse(prefs().isNeedToShowRateAlert());
        saveHistory(10, now - 19 * HOUR);
        assertTrue(prefs().isNeedToShowRateAlert());
    }
}
