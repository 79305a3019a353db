/*
 * Plays a live audio stream through one MediaPlayer held by a process-wide singleton. play
 * discards any current player and prepares a new one asynchronously; once it is prepared, it
 * starts and its volume fades in. stop fades the volume out, then releases the player when the
 * fade ends. Each state change is sent as a local broadcast Intent and also refreshes
 * NasheNotification. Callbacks compare their player with the current mediaPlayer field, so a
 * player replaced in the meantime is ignored.
 */
package ru.velmenia.data;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import ru.velmenia.nashe.NasheNotification;

public class RadioStreamController
{
  public static final String NOTIFICATION_BUFERIZATION_STARTED = "nashe-buferization-started";
  public static final String NOTIFICATION_PLAY_STARTED = "nashe-play-started";
  public static final String NOTIFICATION_PLAY_STOPPED = "nashe-play-stopped";
  private static RadioStreamController instance = null;
  private BITRATE mCurrentBitrate = BITRATE.B128;
  /**
   * Field initializers run before the constructor body, while VOLUME_MIN still holds its default
   * 0, so the volume starts at 0.
   */
  private int mCurrentVolume = this.VOLUME_MIN;
  private Timer mFadeTimer;
  private Context mContext;
  private MediaPlayer mediaPlayer;
  private int STOP_FADE_MILLIS;
  private int START_FADE_MILLIS;
  private int STEP;
  private int VOLUME_MIN;
  private int VOLUME_MAX;

  private RadioStreamController()
  {
    this(null);
  }

  private RadioStreamController(Context context)
  {
    STEP = 1;
    START_FADE_MILLIS = 2000;
    STOP_FADE_MILLIS = 500;
    VOLUME_MAX = 100;
    VOLUME_MIN = 0;
    mContext = context;
  }

  private void beginStartFade() {
    // A fade still running is cancelled first, so one timer at a time sets the volume.
    stopFading();
    mFadeTimer = new Timer(true);

    // 2000 / 100 gives a 20 ms tick, so rising from 0 to 100 in steps of 1 takes about 2 seconds.
    long periodInMillis = this.START_FADE_MILLIS / this.VOLUME_MAX;

    this.mFadeTimer.schedule(new StartFadeTimerTask(), periodInMillis, periodInMillis);

  }

  private class StartFadeTimerTask extends TimerTask {
    @Override
    public void run() {
      // Runs on the timer's own thread and cancels the fade once the player is gone or full volume
      // is reached.
      if ((RadioStreamController.this.isPlaying()) && (RadioStreamController.this.mCurrentVolume < VOLUME_MAX)) {
        RadioStreamController.this.updateVolume(RadioStreamController.this.mCurrentVolume + STEP);
      } else
        RadioStreamController.this.stopFading();
    }
  }

  private void beginStopFade(final Runnable onEndFade) {
    stopFading();
    this.mFadeTimer = new Timer(true);

    // 500 / 100 gives a 5 ms tick, so falling from 100 to 0 takes about the same 500 ms as the
    // delay before onEndFade.
    long periodInMillis = this.STOP_FADE_MILLIS / this.VOLUME_MAX;

    this.mFadeTimer.schedule(new StopFadeTimerTask(), periodInMillis, periodInMillis);

    // The Handler binds to the calling thread's Looper, so stop must be called on a thread that
    // has one, and onEndFade runs there rather than on the timer thread.
    new Handler().postDelayed(onEndFade, this.STOP_FADE_MILLIS);
  }

  private class StopFadeTimerTask extends TimerTask {
    @Override
    public void run() {
      if ((RadioStreamController.this.isPlaying()) && (RadioStreamController.this.mCurrentVolume > RadioStreamController.this.VOLUME_MIN)) {
        RadioStreamController.this.updateVolume(RadioStreamController.this.mCurrentVolume - RadioStreamController.this.STEP);
      } else
        RadioStreamController.this.stopFading();
    }
  }

  /**
   * Clamps the level into 0..100 and maps it to MediaPlayer's 0.0..1.0 scale, so 35 becomes 0.35
   * on both channels. Does nothing while no player exists.
   */
  private void updateVolume(int volume)
  {
    try {
      if (isPlaying()) {
        if (volume < this.VOLUME_MIN) {
          volume = this.VOLUME_MIN;
        }
        if (volume > this.VOLUME_MAX) {
          volume = this.VOLUME_MAX;
        }

        this.mCurrentVolume = volume;

        float floatVolume = volume / 100.0F;
        this.mediaPlayer.setVolume(floatVolume, floatVolume);
      } } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void stopFading()
  {
    // Cancelling drops queued ticks, and nulling the field lets the next fade create a fresh
    // Timer.
    if (this.mFadeTimer != null) {
      this.mFadeTimer.cancel();
      this.mFadeTimer.purge();
      this.mFadeTimer = null;
    }
  }

  public static RadioStreamController getInstance(Context context)
  {
    if (instance == null)
      instance = new RadioStreamController(context);
    return instance;
  }

  private String getUrlForBitrate(BITRATE bitrate)
  {
    if (bitrate == BITRATE.B128)
      return "http://stream.radio.example/live-128.mp3";
    return "http://stream.radio.example/live-64.mp3";
  }

  public void play(BITRATE bitrate)
  {
    try
    {
      // The previous player is released at once, without a fade, so two streams never overlap.
      stopSilently();
      this.mediaPlayer = new MediaPlayer();
      this.mediaPlayer.setDataSource(getUrlForBitrate(bitrate));
      this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      // Sent before preparation begins, so listeners can show buffering until the play-started
      // broadcast arrives.
      sendNotify(NOTIFICATION_BUFERIZATION_STARTED);
      this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
          public void onPrepared(MediaPlayer preparedPlayer) {
            // ignore players that were replaced before preparation finished
            if (preparedPlayer == mediaPlayer) {
              mediaPlayer.start();
              RadioStreamController.this.beginStartFade();
              RadioStreamController.this.sendNotify(NOTIFICATION_PLAY_STARTED);
            }
          }
      });
      this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
          public boolean onError(MediaPlayer failedPlayer, int what, int extra) {
            Log.e("NASHE", "err: what = " + what + ", extra = " + extra);
            // a failed stream is released and listeners hear that playback stopped
            if (failedPlayer == mediaPlayer) {
              RadioStreamController.this.releaseMP();
              RadioStreamController.this.sendNotify(NOTIFICATION_PLAY_STOPPED);
            }
            return false;
          }
      });
      this.mediaPlayer.prepareAsync();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * True as soon as play has created a player, including while it is still buffering; false only
   * after release.
   */
  public boolean isPlaying() {
    return this.mediaPlayer != null;
  }

  private void releaseMP()
  {
    if (this.mediaPlayer != null)
      try
      {
        if (this.mediaPlayer.isPlaying())
          this.mediaPlayer.stop();
        // The field is cleared before release, so isPlaying turns false at once and pending fade
        // ticks stop. The release call itself runs on an AsyncTask thread.
        final MediaPlayer releasedPlayer = this.mediaPlayer;
        this.mediaPlayer = null;
        // release the player off the main thread
        new AsyncTask<Void, Void, Void>()
        {
          protected Void doInBackground(Void... voids)
          {
            releasedPlayer.release();
            return null;
          }
        }.execute();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
  }

  public void stop()
  {
    // Captures the player being stopped. If play replaces it during the 500 ms fade, the end
    // callback leaves the new player alone.
    final MediaPlayer stoppingPlayer = this.mediaPlayer;
    beginStopFade(new Runnable() {
        public void run() {
          // a player started by play() during the fade is left playing
          if (stoppingPlayer != RadioStreamController.this.mediaPlayer)
            return;
          RadioStreamController.this.releaseMP();
          RadioStreamController.this.sendNotify(NOTIFICATION_PLAY_STOPPED);
        }
    });
  }

  public void stopSilently() {
    releaseMP();
  }

  private void sendNotify(String notification) {
    Intent intent = new Intent(notification);
    // Uses the Context from the first getInstance call for both the broadcast and the notification
    // refresh.
    LocalBroadcastManager.getInstance(this.mContext).sendBroadcast(intent);
    NasheNotification.getInstance(this.mContext).RefreshView();
  }

  public enum BITRATE
  {
    B128, B64
  }
}
