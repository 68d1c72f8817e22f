/*
 * Exercises account linking against a SignInServer on port 8089. With no seed stored, the token
 * screen opens the browser screen, whose WebView client takes the sign-in redirect and stores the
 * seed, and the token screen then shows TOTP codes of that seed. Other tests cover a wrong state,
 * a refused code, airplane mode, page errors and the browser menu. Each test starts from
 * Harness.resetAppState, since Robolectric keeps static fields between tests.
 */
package au.gov.melmerix.authenticator.activity;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.gov.melmerix.authenticator.Authenticator;
import au.gov.melmerix.authenticator.Harness;
import au.gov.melmerix.authenticator.Helper;
import au.gov.melmerix.authenticator.R;
import au.gov.melmerix.authenticator.environment.Environment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import signin.SignInServer;

import static au.gov.melmerix.authenticator.Harness.click;
import static au.gov.melmerix.authenticator.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinkAccountTest {

    /**
     * Shared by every test; after a link, lastSeed tells which seed the app should now hold.
     */
    private static SignInServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Started once before the first test and stopped after the last, so all tests talk to the
        // same server.
        server = new SignInServer(8089);
        server.start();
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        Harness.resetAppState();
    }

    /**
     * The code of the screen, which must be that of the time step now or, had the step just ended,
     * the one before.
     */
    public static void assertShowsCode(TokenGeneratorActivity token, String seed, long offsetMillis) {
        // Steps are 30 seconds long, and offsetMillis is added to device time before the division;
        // at 1234567890123 ms with no offset the step is 41152263.
        long step = (System.currentTimeMillis() + offsetMillis) / 30000;
        String shown = text(token, R.id.tokenCode);
        // Accepting step - 1 as well keeps the check from failing when a 30-second step ends
        // between drawing the code and reading the clock here.
        assertTrue(shown + " is no code of " + seed,
                shown.equals(Helper.formatTokenForDisplay(TokenGeneratorActivity.generateToken(seed, step)))
                        || shown.equals(Helper.formatTokenForDisplay(TokenGeneratorActivity.generateToken(seed, step - 1))));
    }

    private static String redirectOf(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location header, the URL the app is sent
        // back to, can be read; any other status fails the test.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private static BrowserActivity startBrowser() {
        return Robolectric.buildActivity(BrowserActivity.class).setup().get();
    }

    @Test
    public void linkingStoresTheSeedEncryptedAndTheTokenScreenShowsItsCode() throws Exception {
        // The controller is kept so the token screen can be stopped while the browser is in front
        // and restarted after it, in Android's order.
        ActivityController<TokenGeneratorActivity> token = Robolectric.buildActivity(TokenGeneratorActivity.class).setup();
        // With no seed stored, the token screen's first start is the browser screen.
        BrowserActivity browser = (BrowserActivity) Harness.next(token.get());
        token.pause().stop();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.start_view).getVisibility());

        click(browser, R.id.idButtonStartNow);
        WebView webView = (WebView) browser.findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals(Environment.sharedInstance().getAuthorisationUrl(), url);
        assertTrue(url.contains("client_id=security-authenticator&"));
        // Everything after &state= must be 40 characters, so state is the last parameter and has
        // that length.
        assertEquals(40, url.substring(url.indexOf("&state=") + 7).length());

        // true means the client took the redirect itself instead of letting the WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirectOf(url)));
        // The browser finishes only once its background work is done, so the main looper runs
        // until then.
        Harness.waitFor(browser::isFinishing);
        token.restart().resume();

        String seed = server.lastSeed;
        assertShowsCode(token.get(), seed, 0);
        File seedFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "preference_seed");
        // The stored seed file must not hold the seed as plain text.
        assertFalse(new String(Files.readAllBytes(seedFile.toPath())).contains(seed));
    }

    @Test
    public void totpFollowsRfc6238() {
        // RFC 6238's SHA-1 test key "12345678901234567890" in Base32; its codes cut to 6 digits.
        String seed = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
        // The steps are 59/30 = 1, 1111111109/30 = 37037036 and 1234567890/30 = 41152263.
        assertEquals("287082", TokenGeneratorActivity.generateToken(seed, 59 / 30));
        assertEquals("081804", TokenGeneratorActivity.generateToken(seed, 1111111109L / 30));
        assertEquals("005924", TokenGeneratorActivity.generateToken(seed, 1234567890L / 30));
        // Codes are shown as two groups of three digits.
        assertEquals("123 456", Helper.formatTokenForDisplay("123456"));
    }

    @Test
    public void aWrongStateOrARefusedCodeShowsTheErrorAndStoresNoSeed() throws Exception {
        BrowserActivity browser = startBrowser();
        WebViewClient client = shadowOf((WebView) browser.findViewById(R.id.webView)).getWebViewClient();
        // One real redirect from the server is altered below, so only the state or only the code
        // differs from a valid answer.
        String redirect = redirectOf(Environment.sharedInstance().getAuthorisationUrl());

        // A state that does not match is answered at once, with no waiting, by the catch-all
        // error.
        assertTrue(client.shouldOverrideUrlLoading(null, redirect.replaceFirst("state=\\w+", "state=WRONG")));
        assertEquals(View.VISIBLE, browser.findViewById(R.id.error_info).getVisibility());
        assertEquals(browser.getString(R.string.catch_all_error), text(browser, R.id.textViewDesc));

        // A refused code is only known once the server answers, so the test waits for the heading
        // to change.
        assertTrue(client.shouldOverrideUrlLoading(null, redirect.replaceFirst("code=\\w+", "code=refused")));
        Harness.waitFor(() -> text(browser, R.id.textViewHeading).equals("Server error."));
        assertEquals("Unknown authorisation code.", text(browser, R.id.textViewDesc));
        assertEquals("", Authenticator.sharedInstance().getSeed());
        assertFalse(browser.isFinishing());

        // A URL of the base site other than the redirect is left to the WebView to load.
        assertFalse(client.shouldOverrideUrlLoading(null, Environment.sharedInstance().getBaseUrl() + "authorise"));
    }

    @Test
    public void offlineStartNowShowsTheErrorAndRetryToasts() {
        // With airplane mode on, Start now shows the error view instead of the WebView, and Retry
        // only shows a toast until the mode is turned off.
        Harness.setAirplaneMode(true);
        BrowserActivity browser = startBrowser();
        click(browser, R.id.idButtonStartNow);
        assertEquals(View.VISIBLE, browser.findViewById(R.id.error_info).getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.webView).getVisibility());

        click(browser, R.id.browser_err_btn);
        assertEquals(browser.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());

        Harness.setAirplaneMode(false);
        click(browser, R.id.browser_err_btn);
        assertEquals(View.VISIBLE, browser.findViewById(R.id.webView).getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.error_info).getVisibility());
    }

    @Test
    public void pageErrorsShowTheErrorView() {
        BrowserActivity browser = startBrowser();
        click(browser, R.id.idButtonStartNow);
        WebView webView = (WebView) browser.findViewById(R.id.webView);
        // A connection error replaces the page with about:blank and shows the error view.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", "http://x");
        assertEquals(View.VISIBLE, browser.findViewById(R.id.error_info).getVisibility());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void menuLoginStartsTheSignInAndHelpOpensTheLogonHelp() throws Exception {
        BrowserActivity browser = startBrowser();
        shadowOf(browser).clickMenuItem(R.id.help_button);
        HelpActivity help = (HelpActivity) Harness.next(browser);
        assertTrue(shadowOf((WebView) help.findViewById(R.id.id_help_webview)).getLastLoadData().data.contains("Logon help"));

        shadowOf(browser).clickMenuItem(R.id.action_login);
        // The login item loads the same authorisation URL as Start now; with no redirect taken, no
        // seed is stored and the browser stays open.
        assertEquals(Environment.sharedInstance().getAuthorisationUrl(), shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("", Authenticator.sharedInstance().getSeed());
        assertFalse(browser.isFinishing());
    }
}
