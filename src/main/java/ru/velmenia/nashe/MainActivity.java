/*
 * Shows the radio screen: a list of recent tracks under a header of playback controls, a bitrate
 * switch and a banner ad, with a footer view below. onCreate wires everything in order: the
 * adapter exists before initViews attaches it, and the views exist before the banner loads and
 * polling starts. TrackManager and RadioStreamController report back through local broadcasts,
 * which the receiver turns into list refreshes and play/pause button state. Every 10 seconds a
 * runnable posted on the bitrate switch asks TrackManager for the current track, and onDestroy
 * removes both that runnable and the receiver.
 */
package ru.velmenia.nashe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

import ru.velmenia.data.NashePhoneStateListener;
import ru.velmenia.data.Prefs;
import ru.velmenia.data.RadioStreamController;
import ru.velmenia.data.Track;
import ru.velmenia.data.TrackManager;

public class MainActivity extends Activity {


    private ListView mListView;

    private TrackListAdapter adapter;
    /**
     * Set only from TrackManager when a tracks-updated broadcast arrives; it stays null until
     * then, which the adapter treats as zero rows.
     */
    private List<Track> tracks;

    private TextView mBitrateTV;
    private Switch mBitrateSwitch;

    private ImageButton mPlayPauseButton;
    private TextView mBufferingText;

    /**
     * Self-rescheduling poll, created once by startUpdatingTracks and removed from the switch's
     * queue in onDestroy.
     */
    private Runnable mUpdateTrack;

    /**
     * True while playback is on or starting; it decides whether a play/pause tap starts or stops,
     * and whether a bitrate change restarts the stream.
     */
    private boolean isPlayingState = false;
    private boolean isActivityVisible = false;

    private AdView mAdView;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        RadioStreamController.getInstance(getApplicationContext());

        adapter = new TrackListAdapter(this, 0);

        initViews();

        // The receiver is the only thing that copies TrackManager's list into tracks, so it is
        // registered before any track download is started.
        registerForTracksNotifications();

        // The full list is loaded once per activity creation; after that only the current track is
        // polled, and TrackManager puts it at the front when it changes.
        TrackManager.getInstance(getApplicationContext()).downloadTrackList();
        startUpdatingTracks();


        // The launch is recorded before the rate-app check below, so that check already sees this
        // launch.
        Prefs.getInstance(getApplicationContext()).registerLaunch();
        showRateAppDialogIfNeed();
        setupBanner();

        setupIncomingCallsListener();





        // Builds or refreshes the status bar notification so its play/pause icon matches the
        // current playback state.
        NasheNotification.getInstance(getApplicationContext()).RefreshView();

    }



    private void setupIncomingCallsListener() {
        // The listener is a shared singleton that outlives this activity; its subscribed flag
        // stops a second TelephonyManager registration when the activity is created again.
        NashePhoneStateListener callStateListener = NashePhoneStateListener.getInstance();
        if(!callStateListener.isSubscribed()) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            callStateListener.setIsSubscribed(true);
        }
    }




    @Override
    public void onDestroy() {
        // Pairs with the registration and the polling started in onCreate.
        unregisterForTracksNotifications();
        // Removing the pending post ends polling, because the runnable only reposts itself while
        // it runs.
        mBitrateSwitch.removeCallbacks(mUpdateTrack);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The session started here is ended in onStop, so each visible period is one session.
        FlurryAgent.onStartSession(this, Prefs.FLURRY_ID);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onResume() {
        isActivityVisible = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        isActivityVisible = false;
        super.onPause();
    }




    /**
     * Setup banner ad
     * */
    private void setupBanner() {

        // mAdView comes from the header inflated in initViews, so this must run after it.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);
    }







    /**
     * Start periodic updating tracks
     * */
    private void startUpdatingTracks() {

        // The null check keeps a second call from starting a second polling chain.
        if(mUpdateTrack == null) {
            mUpdateTrack = new Runnable() {
                @Override
                public void run() {
                    TrackManager.getInstance(getApplicationContext()).updateTrack();


                    // Reposting from inside run gives one updateTrack call every 10000 ms for as
                    // long as the chain is not removed; the network work itself runs in
                    // TrackManager's background task.
                    mBitrateSwitch.postDelayed(mUpdateTrack, 10000);
                }
            };

            // The first poll comes 10 seconds after creation, not at once; the full list download
            // in onCreate covers the start.
            mBitrateSwitch.postDelayed(mUpdateTrack, 10000);
        }
    }



    /**
     * Init activity views and UI
     * */
    private void initViews() {



        mListView = (ListView)findViewById(R.id.listView);
        // Inflated without a parent because addHeaderView below attaches it to the list as the
        // header row.
        View radioControlsView = getLayoutInflater().inflate(R.layout.radio_controls, null);
        mPlayPauseButton = (ImageButton)radioControlsView.findViewById(R.id.play_pause);
        // Picks up playback that was already running when the activity is created, for example
        // started from the notification, so the first tap stops it instead of starting it again.
        if(RadioStreamController.getInstance(getApplicationContext()).isPlaying()) {
            mPlayPauseButton.setBackgroundResource(R.drawable.pause);
            isPlayingState = true;
        }



        mBufferingText = (TextView)radioControlsView.findViewById(R.id.buffering_text);
        mBitrateTV = (TextView)radioControlsView.findViewById(R.id.bitrate_text);
        mBitrateTV.setOnClickListener(mOnBitrateClickListener);

        mBitrateSwitch = (Switch)radioControlsView.findViewById(R.id.bitrate_switch);
        // The saved choice is shown before the listener is attached, so showing it saves and
        // restarts nothing.
        boolean isBitrate128 = Prefs.getInstance(getApplicationContext()).getCurrentBitrate() == RadioStreamController.BITRATE.B128;
        mBitrateSwitch.setChecked(isBitrate128);
        mBitrateTV.setText(getString(isBitrate128 ? R.string.bitrate_128 : R.string.bitrate_64));
        mBitrateSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mPlayPauseButton.setOnClickListener(mOnPlayPauseClickListener);

        // The ad view lives inside the header, so it scrolls with the track list.
        mAdView = (AdView) radioControlsView.findViewById(R.id.ad_view);

        View pleerView = getLayoutInflater().inflate(R.layout.puples, null);


        // Header and footer are added before setAdapter, which older platform versions require for
        // header views.
        mListView.addHeaderView(radioControlsView);
        mListView.addFooterView(pleerView);


        mListView.setAdapter(adapter);
    }





    /**
     * Showing 'rate app' dialog
     * */
    private void showRateAppDialogIfNeed() {
        final Prefs prefs = Prefs.getInstance(getApplicationContext());
        // dropLaunchCount is called before the dialog is built, so it runs whichever button the
        // user then presses.
        if(!prefs.isRateAppAlertDisabled() && prefs.isNeedToShowRateAlert()) {
            prefs.dropLaunchCount();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.rateAppText))
                    .setCancelable(false)
                    .setTitle(getString(R.string.rateAppTitle))
                    .setPositiveButton(getString(R.string.rateAppOK), new DialogInterface.OnClickListener() {
                        // Rate disables the alert in Prefs and then opens the app's store page.
                        public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int id) {
                            prefs.disableRateAppAlert();
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.velmenia.nashe"));
                            startActivity(browserIntent);
                            dialog.cancel();
                        }
                    }).setNeutralButton(getString(R.string.rateAppLater), new DialogInterface.OnClickListener() {
                        // Later leaves the alert enabled, so a later launch can show it again.
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(getString(R.string.rateAppNo), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // No disables the alert like the rate button, but opens nothing.
                            prefs.disableRateAppAlert();
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    // Saves the chosen bitrate and restarts playback with it
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Example: checking the switch saves B128 and shows the 128 label; if isPlayingState
            // is true, play is called again with the bitrate read back from Prefs, so the stream
            // restarts at 128.
            if (isChecked) {
                Prefs.getInstance(getApplicationContext()).saveCurrentBitrate(RadioStreamController.BITRATE.B128);
                mBitrateTV.setText(getString(R.string.bitrate_128));
            } else {
                Prefs.getInstance(getApplicationContext()).saveCurrentBitrate(RadioStreamController.BITRATE.B64);
                mBitrateTV.setText(getString(R.string.bitrate_64));
            }
            if(isPlayingState) RadioStreamController.getInstance(getApplicationContext()).play(Prefs.getInstance(getApplicationContext()).getCurrentBitrate());
        }
    };


    // Toggles the bitrate switch when the bitrate label is clicked
    private View.OnClickListener mOnBitrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // toggle fires mOnCheckedChangeListener, so a click on the label takes the same
            // save-and-restart path as touching the switch.
            mBitrateSwitch.toggle();
        }
    };


    // Starts or stops playback
    private View.OnClickListener mOnPlayPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // isPlayingState is this screen's own flag. The buffering and started broadcasts also
            // set it, so playback started elsewhere is stopped by the next tap, and the
            // "nashe-play-stopped" broadcast clears it, so the next tap starts playback.
            if(!isPlayingState) {

                RadioStreamController.getInstance(getApplicationContext()).play(Prefs.getInstance(getApplicationContext()).getCurrentBitrate());
                mPlayPauseButton.setBackgroundResource(R.drawable.pause);
                isPlayingState = true;

            } else {
                RadioStreamController.getInstance(getApplicationContext()).stop();
                mPlayPauseButton.setBackgroundResource(R.drawable.play);
                // The buffering label is hidden at once instead of waiting for the stopped
                // broadcast.
                mBufferingText.setVisibility(View.GONE);
                isPlayingState = false;
            }
        }
    };

    // Register for intent notifications about media events
    private void registerForTracksNotifications() {
        // Track updates and the three playback states share one receiver, registered in onCreate
        // and removed in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TrackManager.NOTIFICATION_TRACK_UPDATED);
        intentFilter.addAction(RadioStreamController.NOTIFICATION_PLAY_STARTED);
        intentFilter.addAction(RadioStreamController.NOTIFICATION_BUFERIZATION_STARTED);
        intentFilter.addAction(RadioStreamController.NOTIFICATION_PLAY_STOPPED);


        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                intentFilter);
    }

    // Unregister for intent notifications about media events
    private void unregisterForTracksNotifications() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    // Brodcast receiver that handles intent notifications from media events
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) return;
            if(intent.getAction() == null)return;
            if(intent.getAction().equals(TrackManager.NOTIFICATION_TRACK_UPDATED)) {

                // The reference is fetched again on every update because the manager replaces
                // its list instead of changing it.
                tracks = TrackManager.getInstance(getApplicationContext()).getTracks();

                // Makes the list read getCount and getItem again, which now see the new list.
                adapter.notifyDataSetChanged();
            } else if(intent.getAction().equals(RadioStreamController.NOTIFICATION_BUFERIZATION_STARTED)) {
                // Buffering counts as playing for the button: it shows pause, and the next tap
                // stops playback.
                mBufferingText.setVisibility(View.VISIBLE);
                mPlayPauseButton.setBackgroundResource(R.drawable.pause);
                isPlayingState = true;
            }
            else if(intent.getAction().equals(RadioStreamController.NOTIFICATION_PLAY_STARTED)) {
                mBufferingText.setVisibility(View.GONE);
                mPlayPauseButton.setBackgroundResource(R.drawable.pause);
                isPlayingState = true;
            }
            else if(intent.getAction().equals(RadioStreamController.NOTIFICATION_PLAY_STOPPED)) {
                mBufferingText.setVisibility(View.GONE);
                mPlayPauseButton.setBackgroundResource(R.drawable.play);
                isPlayingState = false;
            }
        }
    };




    // Adapter for tracks list
    private class TrackListAdapter extends ArrayAdapter<Track> {




        /**
         * Built with resource 0 and no items: getCount, getItem and getView below read the
         * activity's tracks field and inflate track_list_item, in place of ArrayAdapter's own
         * storage and layout.
         */
        public TrackListAdapter(Context context, int resource) {
            super(context, resource);
        }


        @Override
        public Track getItem(int position) {

            // Positions past the end give null, for example position 3 when there are three
            // tracks.
            return (tracks != null && tracks.size() > position) ? tracks.get(position) : null;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public int getCount() {
            return tracks == null ? 0 : tracks.size();
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The recycled row is reused when the list supplies one, so track_list_item is
            // inflated only for new rows.
            View view = convertView;

            // Inflate the view if it does not already exist
            if(view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.track_list_item, parent, false);
            }


            Track currentTrack = getItem(position);
            if(currentTrack == null) return null;


            TextView artistTV = (TextView)view.findViewById(R.id.artist_tv);
            TextView songTV = (TextView)view.findViewById(R.id.song_tv);
            TextView timeTV = (TextView)view.findViewById(R.id.time_tv);

            // The time text is formatted by Track itself; song and artist are shown as stored.
            timeTV.setText(currentTrack.getFormattedTime());
            songTV.setText(currentTrack.song);
            artistTV.setText(currentTrack.artist);


            return view;
        }
    }


}
