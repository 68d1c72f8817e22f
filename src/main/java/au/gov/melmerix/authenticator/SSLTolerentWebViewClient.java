/*
 * WebViewClient for a WebView hosted in BrowserActivity, since each error path casts the view's
 * context to that class. SSL errors go ahead only in the Development and Test environments.
 * Otherwise, as with load errors, the page is cleared and the activity's error view is shown.
 * Every URL about to load is first handed to Authenticator, whose answer decides whether the
 * WebView loads it.
 */
package au.gov.melmerix.authenticator;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.gov.melmerix.authenticator.activity.BrowserActivity;
import au.gov.melmerix.authenticator.environment.Environment;

import com.bratania.android.lockpattern.util.AppLogger;

public class SSLTolerentWebViewClient extends WebViewClient {

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

        // ignore SSL certificate errors in development and test environments only
        if(Environment.sharedInstance().getEnvironmentType() == Environment.EnvironmentType.Development ||
           Environment.sharedInstance().getEnvironmentType() == Environment.EnvironmentType.Test) {
            handler.proceed();
        } else {
            // The load is cancelled before the page is blanked, so the failed page is never shown.
            handler.cancel();
            AppLogger.e("SSLError", error.toString());
            view.loadUrl("about:blank");
            BrowserActivity activity = (BrowserActivity) view.getContext();
            activity.setErrorVisible();

        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView loading this URL, so a URL that yields an authorisation
        // code is consumed by the app instead.
        boolean isAuthCodeReceived = Authenticator.sharedInstance().processUrlForAuthorisationCode(url);
        return isAuthCodeReceived;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        AppLogger.d("Alex","Error Received");

        switch (errorCode) {
            case ERROR_UNSUPPORTED_SCHEME:
            case ERROR_TIMEOUT:
            case ERROR_CONNECT:
            case ERROR_HOST_LOOKUP:
                // For these four network errors, any exception is swallowed, including a failed
                // cast when the context is not a BrowserActivity. The default branch does not
                // catch.
                try{
                    view.loadUrl("about:blank");
                    BrowserActivity activity = (BrowserActivity) view.getContext();
                    activity.setErrorVisible();
                } catch(Exception ex){}

                break;
            default:
                // Clear the page and show the error view
                view.loadUrl("about:blank");
                BrowserActivity activity = (BrowserActivity) view.getContext();
                activity.setErrorVisible();

                break;

        }


    }
}
