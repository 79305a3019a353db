// Stand-in for the Flurry analytics service, which can't be had here: it only logs the session
// calls that the app makes, so the app's code runs.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    public static void onStartSession(Context context, String apiKey) {
        Log.i("FlurryAgent", "session started");
    }

    public static void onEndSession(Context context) {
        Log.i("FlurryAgent", "session ended");
    }
}
