/*
 * Receives the broadcasts sent by the notification's buttons and acts on the command in the "DO2"
 * extra: "play_pause2" stops playback if RadioStreamController reports it playing and otherwise
 * starts it at the saved bitrate, and "close" removes the notification. Intents without that extra
 * are ignored.
 */
package ru.velmenia.nashe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.velmenia.data.Prefs;
import ru.velmenia.data.RadioStreamController;

public class NasheBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null) return;

        String commandString = intent.getStringExtra("DO2");
        if(commandString == null) return;

        if(commandString.equals("play_pause2")) {
            if(RadioStreamController.getInstance(context).isPlaying()) {
                RadioStreamController.getInstance(context).stop();
            } else {
                RadioStreamController.getInstance(context).play(Prefs.getInstance(context).getCurrentBitrate());
            }
        }

        if(commandString.equals("close")) {

            NasheNotification.getInstance(context).removeNotification();
        }
    }
}
