/*
 * Hosts the sign-in web page and switches between three panels in one layout: a start screen, the
 * embedded web view and an error panel. onCreate registers the activity as the Authenticator
 * delegate, wipes cookies, form data and cache, and restricts the web view settings. It also wires
 * the Start now and Retry buttons, which both wipe again and then load the environment's
 * authorisation URL. The Authenticator reports back through authenticatorDidSucceed, which closes
 * the screen, or authenticatorDidFail, which shows the error panel with a message. Every outcome
 * clears cookies again, so no session carries over to the next attempt.
 */
package au.gov.melmerix.authenticator.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.gov.melmerix.authenticator.Authenticator;
import au.gov.melmerix.authenticator.AuthenticatorDelegate;
import au.gov.melmerix.authenticator.Helper;
import au.gov.melmerix.authenticator.R;
import au.gov.melmerix.authenticator.SSLTolerentWebViewClient;
import au.gov.melmerix.authenticator.activity.parent.AuthenticatorActionBarActivity;
import au.gov.melmerix.authenticator.environment.Environment;

import com.bratania.android.lockpattern.util.AppLogger;

public class  BrowserActivity extends AuthenticatorActionBarActivity implements AuthenticatorDelegate {
    /**
     * Kept as a field because toggleStartScreen hides it while the start screen is shown and shows
     * it again for the web view.
     */
    Toolbar mToolbar;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any page loads, so the authenticator's success and failure callbacks land on
        // this instance.
        Authenticator.sharedInstance().setDelegate(this);
        setContentView(R.layout.activity_browser);

        LinearLayout errorInfo = (LinearLayout) findViewById(R.id.error_info);

        //Clear cookies and saved form data
        clearCookies(this);

        WebView webView = (WebView) findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();

        //disable form data saving
        webSettings.setJavaScriptEnabled(true);
        // Form data, passwords, content URIs and file access are all switched off. Nothing typed
        // into the sign-in page is stored, and the page cannot read local files.
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccess(false);
        // The SDK level check means older platforms skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        // Stops scripts from opening new windows on their own.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

        //Clear form data
        WebViewDatabase db = WebViewDatabase.getInstance(this);
        db.clearFormData();
        db.clearHttpAuthUsernamePassword();


        String userAgent = webSettings.getUserAgentString();
        // The leading space keeps the suffix a separate token, so a default agent ending in
        // "Mobile" becomes "... Mobile DHSPRODA/1.0".
        String userAgentSuffix = " DHSPRODA/1.0";
        userAgent += userAgentSuffix;
        webSettings.setUserAgentString(userAgent);

        // Passing true also deletes the cache files on disk, not only the in-memory cache.
        webView.clearCache(true);

        // With no connection, only the web view is hidden and the error panel stays visible.
        // Otherwise the error panel is hidden and the other panels keep their layout visibility.
        if (Helper.netWorkConnectionOff(this)) {
            webView.setVisibility(View.GONE);
        } else {
            errorInfo.setVisibility(View.GONE);
        }

        //retry
        final BrowserActivity activity = this;

        Button btnRetry = (Button) findViewById(R.id.browser_err_btn);
        if (btnRetry != null) {
            // A null transformation method shows the button text exactly as written, ignoring any
            // theme transform such as all caps.
            btnRetry.setTransformationMethod(null);
            btnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Connectivity is checked again at tap time. When offline, Retry only shows a
                    // toast and leaves the error panel in place.
                    if (Helper.netWorkConnectionOff(activity)) {
                        Toast.makeText(activity, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                    } else {
                        // Each attempt starts from an empty cookie jar, cache and history, so back
                        // navigation cannot reach a previous attempt's pages.
                        clearCookies(activity);
                        webView.clearCache(true);
                        webView.clearHistory();
                        String url = Environment.sharedInstance().getAuthorisationUrl();
                        webView.loadUrl(url);
                        webView.setVisibility(View.VISIBLE);
                        // Hides the start view and error panel and shows the toolbar, leaving the
                        // web view in front.
                        toggleStartScreen(View.GONE);
                    }
                }
            });
        }

        Button btnStartNow = (Button) findViewById(R.id.idButtonStartNow);
        if (btnStartNow != null) {
            btnStartNow.setTransformationMethod(null);
            btnStartNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Helper.netWorkConnectionOff(activity)) {
                        // When offline, Start now goes straight to the error panel instead of
                        // loading.
                        setErrorVisible();
                    } else {
                        clearCookies(activity);
                        webView.clearCache(true);
                        webView.clearHistory();
                        toggleStartScreen(View.GONE);
                        webView.loadUrl(Environment.sharedInstance().getAuthorisationUrl());
                    }
                }
            });
        }

        //Show back button
        mToolbar = (Toolbar) findViewById(R.id.browser_toolbar);
        // An empty title leaves only the cancel-style home indicator on the toolbar.
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            // Pressing this indicator returns to the start screen through onOptionsItemSelected.
            ab.setHomeAsUpIndicator(R.drawable.action_cancel);
        }
        webView.setWebViewClient(new SSLTolerentWebViewClient());
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows only the error panel and forces the action bar visible. Start now calls this when it
     * is tapped offline.
     */
    public void setErrorVisible() {
        WebView webView = (WebView) findViewById(R.id.webView);
        LinearLayout errorInfo = (LinearLayout) findViewById(R.id.error_info);
        LinearLayout linearStartView = (LinearLayout) findViewById(R.id.start_view);

        webView.setVisibility(View.GONE);
        errorInfo.setVisibility(View.VISIBLE);
        linearStartView.setVisibility(View.GONE);


        getSupportActionBar().show();


    }

    // Clear cookies
    @SuppressWarnings("deprecation")
    private void clearCookies(BrowserActivity context) {
        // removeAllCookies is used on Lollipop and later; its null callback means no completion
        // notice is given. The older removeAllCookie is used below that level.
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }

        // Also drops saved form entries and HTTP auth credentials. The plain username/password
        // store is cleared only below API 18.
        WebViewDatabase db = WebViewDatabase.getInstance(context);
        db.clearFormData();
        db.clearHttpAuthUsernamePassword();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            db.clearUsernamePassword();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_browser, menu);
        // super is called after inflating. Its return value is ignored, so the menu is always
        // shown.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean returnValue;
        switch (item.getItemId()) {
            case R.id.action_login:
                // The Log in menu item reuses the Start now handler through performClick, so the
                // same connectivity check and wipe run.
                findViewById(R.id.idButtonStartNow).performClick();
                returnValue = true;
                break;
            default:
                final int itemId = item.getItemId();
                if (itemId == R.id.help_button) {
                    showHelp();
                    returnValue = true;
                } else if (itemId == android.R.id.home) {
                    // Home returns to the start screen without clearing the page already loaded in
                    // the web view.
                    toggleStartScreen(View.VISIBLE);
                    returnValue = true;
                } else {
                    returnValue = super.onOptionsItemSelected(item);
                }
        }

        return returnValue;
    }


    private void toggleStartScreen(int toggleVal) {
        if (toggleVal == View.VISIBLE) {
            LinearLayout linearStartView = (LinearLayout) findViewById(R.id.start_view);
            WebView webView = (WebView) findViewById(R.id.webView);
            LinearLayout errorInfo = (LinearLayout) findViewById(R.id.error_info);

            webView.setVisibility(View.GONE);
            errorInfo.setVisibility(View.GONE);
            linearStartView.setVisibility(View.VISIBLE);
            mToolbar.setVisibility(View.GONE);

        } else {
            LinearLayout linearStartView = (LinearLayout) findViewById(R.id.start_view);
            linearStartView.setVisibility(View.GONE);
            WebView webView = (WebView) findViewById(R.id.webView);
            webView.setVisibility(View.VISIBLE);
            LinearLayout errorInfo = (LinearLayout) findViewById(R.id.error_info);
            errorInfo.setVisibility(View.GONE);

            mToolbar.setVisibility(View.VISIBLE);
        }
    }

    private void showHelp() {
        Intent intentHelp = new Intent(BrowserActivity.this, HelpActivity.class);
        intentHelp.putExtra(HelpActivity.HELP_TEXT, getText(R.string.logon_help));
        intentHelp.putExtra(HelpActivity.HEADING, getText(R.string.logon_help_header));
        intentHelp.putExtra(HelpActivity.HIDE_UNLINK_BUTTON, true);
        intentHelp.putExtra(HelpActivity.HELP_RESOURCE_URL, R.string.logon_help_file);
        startActivity(intentHelp);
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the launcher instead of finishing, so the activity and its page
        // stay in the task. In this class, only authenticatorDidSucceed finishes the activity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void authenticatorDidSucceed() {
        CookieManager cookie = CookieManager.getInstance();
        // The cookie check only writes a log line; cookies are cleared afterwards either way.
        if (cookie.hasCookies()) {
            AppLogger.d("Alex", "Cookies present for authorisation URL");
        }

        clearCookies(BrowserActivity.this);
        BrowserActivity.this.finish();
    }

    @Override
    public void authenticatorDidFail(String message, boolean isServerError) {
        AppLogger.d("Alex","Authorization failed");

        WebView webView = (WebView) findViewById(R.id.webView);
        LinearLayout errorInfo = (LinearLayout) findViewById(R.id.error_info);
        // Unlike setErrorVisible, this leaves the start view and the action bar as they are.
        webView.setVisibility(View.GONE);
        errorInfo.setVisibility(View.VISIBLE);

        // Server errors show the caller's message word for word. Any other failure shows a fixed
        // heading and the catch-all resource text, so a non-server failure with the message
        // "timeout" never displays "timeout".
        if (isServerError){
            TextView textViewHeading = (TextView) findViewById(R.id.textViewHeading);
            textViewHeading.setText("Server error.");
            TextView textViewDesc = (TextView) findViewById(R.id.textViewDesc);
            textViewDesc.setText(message);
        } else {
            TextView textViewHeading = (TextView) findViewById(R.id.textViewHeading);
            textViewHeading.setText("There is a problem.");
            TextView textViewDesc = (TextView) findViewById(R.id.textViewDesc);
            textViewDesc.setText(getResources().getString(R.string.catch_all_error));
        }

        // Cleared last, after the error panel is shown, so the next Retry starts without cookies.
        clearCookies(BrowserActivity.this);
    }
}
