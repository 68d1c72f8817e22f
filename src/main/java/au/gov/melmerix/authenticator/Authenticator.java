package au.gov.melmerix.authenticator;

import android.os.AsyncTask;

import au.gov.melmerix.authenticator.environment.Environment;

import com.bratania.android.lockpattern.util.PatternLockHelper;
import com.google.android.apps.authenticator.testability.DependencyInjector;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.Socket;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Links the account: swaps the authorisation code of the sign-in redirect for an access token,
 * fetches the TOTP seed with it and keeps the seed encrypted in StoreHelper's key store.
 */
public class Authenticator {

    private static final Authenticator sharedInstance = new Authenticator();

    private AuthenticatorDelegate delegate;

    public static Authenticator sharedInstance() {
        return sharedInstance;
    }

    public void setDelegate(AuthenticatorDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Stores the seed encrypted; null deletes the stored one.
     */
    public void setSeed(String seed) {
        if (seed == null) {
            PatternLockHelper.deleteLockvalue(Constants.PREFERENCE_SEED, App.sharedContext(), false);
        } else {
            PatternLockHelper.saveValue(seed, Constants.PREFERENCE_SEED, App.sharedContext());
        }
    }

    /**
     * The stored seed, opened with the lock value; "" when none is stored.
     */
    public String getSeed() {
        return PatternLockHelper.readValue(Constants.PREFERENCE_SEED, Constants.PREFERENCE_KEY_LOCK_VALUE, App.sharedContext());
    }

    /**
     * Returns false, and does nothing, unless url is the redirect URL carrying a code. A state that
     * is not Environment's fails at once; otherwise the code is swapped for the seed off the main
     * thread, and the delegate hears the outcome.
     */
    public boolean processUrlForAuthorisationCode(String url) {
        Environment environment = Environment.sharedInstance();
        if (url == null || !url.startsWith(environment.getRedirectUrl())) {
            return false;
        }
        String code = null;
        String state = null;
        try {
            List<NameValuePair> params = Helper.parseQueryString(url);
            for (NameValuePair param : params) {
                if (param.getName().equals("code")) {
                    code = param.getValue();
                } else if (param.getName().equals("state")) {
                    state = param.getValue();
                }
            }
        } catch (URISyntaxException e) {
            return false;
        }
        if (code == null) {
            return false;
        }
        if (!environment.getState().equals(state)) {
            delegate.authenticatorDidFail("The sign-in answer could not be verified.", false);
        } else {
            new LinkAccountTask(code).execute();
        }
        return true;
    }

    /**
     * The client for the app's servers: one that accepts any certificate in Development and Test,
     * the injector's elsewhere.
     */
    public static HttpClient httpClient() {
        Environment.EnvironmentType type = Environment.sharedInstance().getEnvironmentType();
        if (type == Environment.EnvironmentType.Test || type == Environment.EnvironmentType.Development) {
            return SSLHttpClient();
        }
        return DependencyInjector.getHttpClient();
    }

    /**
     * A client that accepts any server certificate and host name.
     */
    public static HttpClient SSLHttpClient() {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            SSLSocketFactory socketFactory = new TrustAllSocketFactory(trustStore);
            socketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", socketFactory, 443));
            return DependencyInjector.createHttpClient(registry);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static class TrustAllSocketFactory extends SSLSocketFactory {
        private final SSLContext sslContext = SSLContext.getInstance("TLS");

        TrustAllSocketFactory(KeyStore trustStore) throws Exception {
            super(trustStore);
            TrustManager trustAll = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) { }

                public void checkServerTrusted(X509Certificate[] chain, String authType) { }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            sslContext.init(null, new TrustManager[]{trustAll}, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Thrown for an answer of the server that refuses or can't be read.
     */
    private static class ServerException extends Exception {
        ServerException(String message) {
            super(message);
        }
    }

    private class LinkAccountTask extends AsyncTask<Void, Void, Boolean> {
        private final String code;
        private String errorMessage;
        private boolean isServerError;

        LinkAccountTask(String code) {
            this.code = code;
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            Environment environment = Environment.sharedInstance();
            HttpClient client = httpClient();
            try {
                HttpPost tokenRequest = new HttpPost(environment.getAccessTokenUrl());
                List<NameValuePair> form = new ArrayList<NameValuePair>();
                form.add(new BasicNameValuePair("grant_type", "authorization_code"));
                form.add(new BasicNameValuePair("code", code));
                form.add(new BasicNameValuePair("client_id", environment.getClientId()));
                form.add(new BasicNameValuePair("redirect_uri", environment.getRedirectUrl()));
                tokenRequest.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
                String accessToken = fetchJson(client, tokenRequest).getString("access_token");

                HttpGet seedRequest = new HttpGet(environment.getSeedUrl());
                seedRequest.setHeader("Authorization", "Bearer " + accessToken);
                String seed = fetchJson(client, seedRequest).getString("seed");

                setSeed(seed);
                return true;
            } catch (ServerException e) {
                errorMessage = e.getMessage();
                isServerError = true;
            } catch (JSONException e) {
                errorMessage = "The server's answer could not be read.";
                isServerError = true;
            } catch (IOException e) {
                errorMessage = e.getMessage();
            }
            return false;
        }

        /**
         * The answer's JSON body; an HTTP error status throws ServerException with the body's
         * error_description, or the status line.
         */
        private JSONObject fetchJson(HttpClient client, HttpUriRequest request) throws IOException, JSONException, ServerException {
            HttpResponse response = client.execute(request);
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (response.getStatusLine().getStatusCode() >= 300) {
                String message = response.getStatusLine().toString();
                try {
                    message = new JSONObject(body).getString("error_description");
                } catch (JSONException e) {
                    // No description: the status line says what went wrong.
                }
                throw new ServerException(message);
            }
            return new JSONObject(body);
        }

        @Override
        protected void onPostExecute(Boolean linked) {
            if (linked) {
                delegate.authenticatorDidSucceed();
            } else {
                delegate.authenticatorDidFail(errorMessage, isServerError);
            }
        }
    }
}
