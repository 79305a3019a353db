/*
 * Stores app settings in one private SharedPreferences file: the chosen stream bitrate and the
 * counters that decide when to show a rate-the-app prompt. registerLaunch counts launches and
 * isNeedToShowRateAlert checks them. After the prompt, dropLaunchCount restarts both the count and
 * the timestamp.
 */
package ru.velmenia.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class Prefs
{
  public static final String APP_BUNDLE = "ru.velmenia.nashe";
  public static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";
  public static final String IS_ICON_CREATED = "is_icon_created";
  public static final String SAVED_BITRATE = "saved_bitrate";
  public static final int WAPSTART_APP_ID = 0;
  private static Prefs instance = null;
  private Context mContext;

  /**
   * The first call fixes the Context for the process, and later calls get the same object whatever
   * they pass. That first caller must pass a non-null Context, because getShPrefs dereferences it.
   */
  public static Prefs getInstance(Context context)
  {
    if (instance == null)
      instance = new Prefs(context);
    return instance;
  }

  private Prefs()
  {
  }

  private Prefs(Context context)
  {
    this.mContext = context;
  }

  public void disableRateAppAlert()
  {
    getShPrefs().edit().putBoolean("disableRateAppAlert", true).commit();
  }

  public void dropLaunchCount()
  {
    getShPrefs().edit().putInt("launchCountSinceRateAlert", 0).commit();
    getShPrefs().edit().putLong("rateAlertShownAtTimestamp", new Date().getTime()).commit();
  }

  public RadioStreamController.BITRATE getCurrentBitrate()
  {
    try
    {
      // The enum ordinal is stored, so 0 reads back as B128 and 1 as B64. An out-of-range ordinal
      // throws and falls through to B128.
      return RadioStreamController.BITRATE.values()[getShPrefs().getInt(SAVED_BITRATE, 0)];
    }
    catch (Exception e)
    {
    }
    return RadioStreamController.BITRATE.B128;
  }

  public SharedPreferences getShPrefs()
  {
    return this.mContext.getSharedPreferences(APP_BUNDLE, Context.MODE_PRIVATE);
  }

  public boolean isNeedToShowRateAlert()
  {
    long curTS = new Date().getTime();
    long lastAlertShownTS = getShPrefs().getLong("rateAlertShownAtTimestamp", 0L);
    // Needs at least 10 launches and at least 64800000 ms, which is 18 hours, since the last
    // reset. With no timestamp stored it reads 0, so only the launch count matters.
    return (getShPrefs().getInt("launchCountSinceRateAlert", 0) >= 10) && (curTS - lastAlertShownTS >= 64800000L);
  }

  public boolean isRateAppAlertDisabled()
  {
    return getShPrefs().getBoolean("disableRateAppAlert", false);
  }

  public void registerLaunch()
  {
    int launchCount = getShPrefs().getInt("launchCountSinceRateAlert", 0);
    getShPrefs().edit().putInt("launchCountSinceRateAlert", launchCount + 1).commit();
  }

  public void saveCurrentBitrate(RadioStreamController.BITRATE bitrate)
  {
    getShPrefs().edit().putInt(SAVED_BITRATE, bitrate.ordinal()).commit();
  }
}
