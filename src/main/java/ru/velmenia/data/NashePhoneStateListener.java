package ru.velmenia.data;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class NashePhoneStateListener extends PhoneStateListener
{
  private static NashePhoneStateListener instance = null;
  private boolean isSubscribed = false;
  private boolean mWasPausedForCall = false;

  public static NashePhoneStateListener getInstance()
  {
    if (instance == null)
      instance = new NashePhoneStateListener();
    return instance;
  }

  public boolean isSubscribed()
  {
    return this.isSubscribed;
  }

  @Override
  public void onCallStateChanged(int state, String incomingNumber)
  {
    super.onCallStateChanged(state, incomingNumber);
    // Relies on the controller having been created earlier with a context; the null here is
    // ignored once an instance exists.
    RadioStreamController radioController = RadioStreamController.getInstance(null);
    switch (state)
    {
    case TelephonyManager.CALL_STATE_IDLE:
      // resume playback that was interrupted by a call
      if (this.mWasPausedForCall)
        radioController.play(Prefs.getInstance(null).getCurrentBitrate());
      this.mWasPausedForCall = false;
      break;
    case TelephonyManager.CALL_STATE_RINGING:
    case TelephonyManager.CALL_STATE_OFFHOOK:
      // Remembers whether audio was on so that only playback stopped by the call is resumed on
      // idle; off-hook after ringing keeps what ringing remembered.
      this.mWasPausedForCall |= radioController.isPlaying();
      radioController.stop();
      break;
    default:
      break;
    }
  }

  public void setIsSubscribed(boolean isSubscribed)
  {
    this.isSubscribed = isSubscribed;
  }
}
