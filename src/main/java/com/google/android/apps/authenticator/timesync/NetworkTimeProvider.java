package com.google.android.apps.authenticator.timesync;

import au.gov.melmerix.authenticator.environment.Environment;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

import java.io.IOException;

/**
 * Reads the time of the time server from the Date header of its answer.
 */
public class NetworkTimeProvider {

  private final HttpClient mHttpClient;

  public NetworkTimeProvider(HttpClient httpClient) {
    mHttpClient = httpClient;
  }

  /**
   * The server time in milliseconds. An HTTP error status throws HttpResponseException, an answer
   * without a readable Date header NoHttpResponseException, and a failed connection another
   * IOException.
   */
  public long getNetworkTime() throws IOException {
    HttpHead request = new HttpHead(Environment.sharedInstance().getTimeSyncUrl());
    HttpResponse response = mHttpClient.execute(request);
    int status = response.getStatusLine().getStatusCode();
    if (status >= 300) {
      throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
    }
    Header date = response.getFirstHeader("Date");
    if (date == null) {
      throw new NoHttpResponseException("No Date header in the time server's answer");
    }
    try {
      return DateUtils.parseDate(date.getValue()).getTime();
    } catch (DateParseException e) {
      throw new NoHttpResponseException("Unreadable Date header: " + date.getValue());
    }
  }
}
