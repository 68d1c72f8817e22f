/*
 * Shows a help screen made of a version block, a heading from the intent and, optionally, an HTML
 * help page. The page is loaded into a web view only when the intent names one of six known
 * help-file string resources, which point to files in assets. getHtmlFromFile reads that file and
 * replaces a version placeholder line with the output of getBuildDateAndVersion. Scripts in the
 * page can call Authenticator.unlinkAccount(), which opens the unlink confirmation dialog for this
 * activity. Leaving through Up returns RESULT_OK with a help-finished flag.
 */
package au.gov.melmerix.authenticator.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import au.gov.melmerix.authenticator.Helper;
import au.gov.melmerix.authenticator.R;
import au.gov.melmerix.authenticator.activity.parent.AuthenticatorActionBarActivity;

import com.bratania.android.lockpattern.util.AppLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class HelpActivity extends AuthenticatorActionBarActivity {

    /**
     * Callers put the heading, text and help-file resource id into the intent under these static
     * keys.
     */
    public static String HELP_TEXT = "HELP_TEXT";
    public static String HEADING = "HEADING";

    public static String NO_MORE_LOCKING = "no_more_locking";
    public static String HIDE_UNLINK_BUTTON = "hide_unlink_button";
    public static String BOOL_HELP_FINISHED = "help_finished";
    public static int HELP_FINISHED = 9900;
    public static String HELP_RESOURCE_URL = "help_resource_url";
    /**
     * Lets the inner script bridge reach the activity. It is set at the start of onCreate, before
     * the bridge is installed.
     */
    HelpActivity me = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.me = this;
        setContentView(R.layout.activity_help);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        TextView txtVersion = (TextView)findViewById(R.id.versionNumber);
        // Html.fromHtml turns the br and b tags from getBuildDateAndVersion into line breaks and
        // bold text.
        txtVersion.setText(Html.fromHtml(this.getBuildDateAndVersion()));

        String header = getIntent().getStringExtra(HEADING);
        actionBar.setTitle(header);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_blue_line));
        actionBar.setHomeAsUpIndicator(R.drawable.ic_back_button2);

        String strHelpUrl = "";
        // 0 is the default when no id was passed. It matches no case, so no page is loaded.
        int resourceId = this.getIntent().getIntExtra(HELP_RESOURCE_URL, 0);

        // Only these six resource ids are accepted, and each case resolves its id to an asset file
        // name. Any other id leaves strHelpUrl empty.
        switch (resourceId) {
            case R.string.about_html: {
                strHelpUrl = this.getResources().getString(resourceId);
                break;
            }
            case R.string.app_lock_help_file:{
                strHelpUrl = this.getResources().getString(resourceId);
                break;
            }
            case R.string.unlock_help_file: {
                strHelpUrl = this.getResources().getString(resourceId);
                break;
            }
            case R.string.locked_help_file:{
                strHelpUrl = this.getResources().getString(resourceId);
                break;
            }
            case R.string.logon_help_file: {
                strHelpUrl = this.getResources().getString(resourceId);
                break;
            }
            case R.string.menu_help_file: {
                strHelpUrl = this.getResources().getString(resourceId);
                break;
            }

            default:
                break;
        }

        if (!strHelpUrl.equals("")) {
            String content = getHtmlFromFile(strHelpUrl);

            WebView webView = (WebView) findViewById(R.id.id_help_webview);
            // JavaScript must be on for page scripts to reach the bridge registered as
            // "Authenticator".
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new javaScriptInterfaceObject(), "Authenticator");
            // Renders the assembled string directly as HTML in UTF-8, without a base URL.
            webView.loadData(content, "text/html", "UTF-8");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                Intent intent = new Intent();
                // RESULT_OK with BOOL_HELP_FINISHED set to true lets the caller tell Up apart from
                // Back. Back leaves the default RESULT_CANCELED.
                intent.putExtra(BOOL_HELP_FINISHED, true);
                setResult(RESULT_OK, intent);
                this.finish();
                break;
            }
            default: {
                retVal = super.onOptionsItemSelected(item);
            }
        }
        return retVal;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the bar shows only the Up button.
        return true;
    }

    private String getBuildDateAndVersion()
    {
        String version = "";
        try {
            // The string is built step by step. If a later step throws, the partial string is
            // returned, for example only "<br><b>Version: </b>1.0.99" without the build line or
            // the trailing breaks.
            version = String.format("<br><b>Version: </b>%1$s","1.0.99");
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(),0);
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy");
            String buildDate = format.format(new Date(ze.getTime()));
            zf.close();
            version += String.format("<br><b>Build: </b> %1$s",40239);
            version += "<br><br>";
        } catch (Exception e) {
        }
        return version;
    }

    private String getHtmlFromFile(String fileName) {
        String html = "";
        String mLine;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getAssets()
                    .open(fileName), "UTF-8"));

            // read line by line until end of file, substituting the version placeholder
            mLine = reader.readLine();
            // Lines are joined with no separator, so the line breaks in the file do not reach the
            // page.
            while (mLine != null) {
                // A line is replaced only when it holds the placeholder alone, ignoring
                // surrounding whitespace. A placeholder mixed with other text stays as written.
                if (mLine.trim().equals("@@version@@")) {
                    mLine = getBuildDateAndVersion();
                }
                html += mLine;

                mLine = reader.readLine();
            }
        } catch (Exception e) {
            // On a read error, whatever was read so far is returned. If the asset could not be
            // opened, that is an empty string and the web view shows a blank page.
            AppLogger.d("Help File", e.getMessage());
        } finally {
            // The reader is closed in finally, whether reading succeeded or not; errors from close
            // are ignored.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }

        return html;
    }

    /**
     * Only methods marked with JavascriptInterface can be called from page scripts. unlinkAccount
     * passes the activity through me so the dialog can be shown.
     */
    private class javaScriptInterfaceObject {
        @JavascriptInterface
        public void unlinkAccount() {
            Helper.showAlertDialogBeforeUnlink(me);
        }
    }
}
