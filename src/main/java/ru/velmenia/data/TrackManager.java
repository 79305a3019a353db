package ru.velmenia.data;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Class for managing current nashe tracks. Handles previous tracks list, current track.
 * Operates with {@link Track}
 * */
public class TrackManager {


    /**
     * URL for download last tracks list
     * */
    public static final String ALL_TRACKS_URL = "http://radiopleer.com/info/nashe_last_tracks.txt?";

    /**
     * URL for download last track
     * */
    public static final String UPDATE_CURRENT_TRACK_URL = "http://radiopleer.com/info/nashe.txt?";


    /**
     * Event that will be fired after tracks list updated.
     * */
    public static final String NOTIFICATION_TRACK_UPDATED = "nashe-tracks-updated";



    private List<Track> tracks  = new ArrayList<Track>();

    private static TrackManager instance = null;
    private Context mContext;




    private TrackManager() {}

    private TrackManager(Context c) {
        mContext = c;
    }

    public  List<Track> getTracks() {
        return tracks;
    }


    public static TrackManager getInstance(Context context) {
        if(instance == null) {
            instance = new TrackManager(context);
        }
        return instance;
    }




    /**
     * Download tracks list
     * */
    public void downloadTrackList() {

        // The epoch time in seconds is appended to the query so requests made in different seconds
        // use different URLs. For example, getTime() 1234567890123 gives the suffix 1234567890.
        final String url = ALL_TRACKS_URL + new Date().getTime() / 1000;
        AsyncTask<Void,Void,Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                String result = new JSONDownloader(mContext).downloadURL(url);
                if(result == null || result.isEmpty())return false;
                // A failed download, empty text or empty parse result leaves the previous list in
                // place and sends no broadcast.
                List<Track> tracks = Track.parseTrackList(result);
                if(tracks == null || tracks.size() == 0) return false;

                // The whole list reference is replaced. Holders of the old reference, such as
                // MainActivity, must call getTracks() again after the broadcast.
                TrackManager.this.tracks = tracks;
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // Runs on the UI thread. The broadcast is sent only when the background step
                // returned true.
                if(aBoolean != null && aBoolean) {
                    notifyTracksUpdated();
                }

            }
        };

        task.execute();

    }


    private void addTrack(Track track) {

        notifyTracksUpdated();
    }


    /**
     * Download current track
     * */
    public void updateTrack() {

        final String url = UPDATE_CURRENT_TRACK_URL + new Date().getTime() / 1000;

        AsyncTask<Void,Void,Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                JSONObject object = new JSONDownloader(mContext).syncDownloadAndParseJsonObject(url);
                if(object == null) return false;


                Track track = Track.parseTrackFromJSON(object);
                if(track == null)return false;
                // Index 0 is the newest track. A new track is inserted at the front only if it
                // differs from the current head, so repeated polls of the same track add nothing
                // and notify no one.
                // The list is copied and then replaced, not changed, as the UI thread reads it.
                List<Track> updatedTracks = new ArrayList<Track>(tracks);
                if(tracks.size() == 0) {
                    updatedTracks.add(track);
                    tracks = updatedTracks;
                    return true;
                }

                Track currentTrack = tracks.get(0);
                if(!currentTrack.equalsWith(track)) {
                    updatedTracks.add(0, track);
                    tracks = updatedTracks;
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if(aBoolean != null && aBoolean) {
                    notifyTracksUpdated();
                }
            }
        };

        task.execute();

    }



    /**
     * Notify tracks updated
     * */
    private void notifyTracksUpdated() {
        // Send intent to app that tracks are updated
        Intent intent = new Intent(NOTIFICATION_TRACK_UPDATED);
        // LocalBroadcastManager delivers only within this process, to receivers such as
        // MainActivity's.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
