/*
 * Fetches a URL with an HTTP GET and turns the body into a JSON object or array. Both parse
 * methods call downloadURL synchronously, so they block the calling thread. Every failure becomes
 * a null return that callers must check: a network error, a status of 300 or above, a missing or
 * empty body, or malformed JSON.
 */
package ru.velmenia.data;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONDownloader
{
  Context context = null;

  public JSONDownloader(Context context)
  {
    this.context = context;
  }

  public JSONObject syncDownloadAndParseJsonObject(String url)
  {
    String response = downloadURL(url);
    try {
      // An empty body counts as a failed download, so the JSON parser never sees it.
      if ((response != null) && (!response.equals("")))
        return new JSONObject(response);
    }
    catch (JSONException e)
    {
      Log.e(toString(), "Cant parse json object");
    }
    return null;
  }

  public JSONArray syncDownloadAndParseJsonArray(String url)
  {
    String response = downloadURL(url);
    try {
      if ((response != null) && (!response.equals("")))
        return new JSONArray(response);
    }
    catch (JSONException e)
    {
      Log.e(toString(), "Cant parse json object array: " + e.getMessage());
    }
    return null;
  }

  public String downloadURL(String url)
  {
    String response = null;
    ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
      public String handleResponse(HttpResponse httpResponse) throws HttpResponseException, IOException {
        StatusLine statusLine = httpResponse.getStatusLine();
        // Redirect and error statuses raise HttpResponseException, which the catch below absorbs,
        // so the caller only sees null.
        if (statusLine.getStatusCode() >= 300)
        {
          throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
        }
        HttpEntity entity = httpResponse.getEntity();
        if (entity == null)
          return null;
        return EntityUtils.toString(entity, "UTF-8");
      }
    };
    // Each call builds its own client and shuts down its connection manager in finally, so no
    // connection outlives the request.
    DefaultHttpClient httpClient = new DefaultHttpClient();
    HttpGet getMethod = new HttpGet(url);
    try {
        response = httpClient.execute(getMethod, responseHandler);
    }
    catch (Exception e)
    {
    }
    finally
    {
      httpClient.getConnectionManager().shutdown();
    }
    return response;
  }
}
