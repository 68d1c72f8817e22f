package com.google.android.apps.authenticator.testability;

import com.google.android.apps.authenticator.TotpClock;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Hands out the objects that the app shares, so that tests can put others in their place.
 */
public class DependencyInjector {

  /**
   * Connect and read timeout of the HTTP clients, in milliseconds.
   */
  public static final int HTTP_TIMEOUT_MILLIS = 20000;

  private static HttpClient httpClient;
  private static TotpClock totpClock;
  private static StartActivityListener startActivityListener;

  /**
   * One client for the whole app, checking certificates; its connection manager is thread-safe,
   * as background tasks share it.
   */
  public static synchronized HttpClient getHttpClient() {
    if (httpClient == null) {
      SchemeRegistry registry = new SchemeRegistry();
      registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
      httpClient = createHttpClient(registry);
    }
    return httpClient;
  }

  public static HttpClient createHttpClient(SchemeRegistry registry) {
    HttpParams params = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT_MILLIS);
    HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT_MILLIS);
    return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
  }

  public static synchronized TotpClock getTotpClock() {
    if (totpClock == null) {
      totpClock = new TotpClock();
    }
    return totpClock;
  }

  /**
   * null unless one has been set.
   */
  public static StartActivityListener getStartActivityListener() {
    return startActivityListener;
  }

  public static void setStartActivityListener(StartActivityListener listener) {
    startActivityListener = listener;
  }
}
