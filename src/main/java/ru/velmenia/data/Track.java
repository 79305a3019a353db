/*
 * Builds Track values holding artist, song and a millisecond timestamp. The current track comes
 * from a JSON object; earlier tracks come from an HTML list.
 */
package ru.velmenia.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Track
{
  /**
   * Matches lines like "14:05 Artist - Song". Group 1 is the time, group 2 the artist up to the
   * first hyphen, and group 3 the rest as the song.
   */
  private static Pattern trackLinePattern = Pattern.compile("^(\\d+:\\d+)\\s+([^-]*)\\s+-\\s+(.*)$");
  public String artist = null;
  public String song = null;
  public long timestamp = 0L;

  public static Track parseTrackFromJSON(JSONObject jsonObject)
  {
    Track track = new Track();
    // The timestamp is the moment of parsing, and a missing artist or song becomes "Unknown".
    track.timestamp = new Date().getTime();
    track.artist = jsonObject.optString("artist", "Unknown").trim();
    track.song = jsonObject.optString("song", "Unknown").trim();
    return track;
  }

  public static List<Track> parseTrackList(String html)
  {
    if (html == null)
      return null;
    ArrayList<Track> result = new ArrayList<Track>();
    try {
      // Text before the first li tag and lines that do not match are skipped. Any exception, such
      // as a failed time parse, turns the whole result into null.
      String[] items = html.split("<li>");
      int count = items.length;
      for (int j = 0; j < count; j++)
      {
        String item = items[j];
        String line = item.replace("</li>", "").trim();
        Matcher matcher = trackLinePattern.matcher(line);
        if (matcher.matches())
        {
          SimpleDateFormat sdf = new SimpleDateFormat("HH:mm ZZZZ");
          // The time is read as GMT+03:00, and its hours and minutes in the device zone are set on
          // today's date. On a device at UTC, "14:05" becomes 11:05 today.
          String matchedTime = matcher.group(1) + " GMT+03:00";
          Date tmpDate = sdf.parse(matchedTime);
          Date date = new Date();
          date.setMinutes(tmpDate.getMinutes());
          date.setHours(tmpDate.getHours());
          Track track = new Track();
          track.timestamp = date.getTime();
          track.artist = matcher.group(2);
          track.song = matcher.group(3);
          result.add(track);
        }
      }
    }
    catch (Exception e)
    {
      result = null;
    }

    return result;
  }

  public boolean equalsWith(Track track) {
    // Compares artist and song only and ignores the timestamp.
    return (this.artist.equals(track.artist)) && (this.song.equals(track.song));
  }

  public String getFormattedTime()
  {
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

    return sdf.format(new Date(this.timestamp));
  }
}
