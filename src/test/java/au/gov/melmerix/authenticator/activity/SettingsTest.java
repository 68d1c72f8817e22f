/*
 * Checks the settings screen opened from the token screen's menu: the order of its items, an App
 * lock summary that follows LockHandler's lock type, the About and Help pages, the terms,
 * unlinking, logout and the lock library's help screen. Each test starts from
 * Harness.resetAppState with a fixed seed stored, so the unlink and logout tests can show it being
 * cleared. Screens are driven through Robolectric controllers and Harness.next, which builds the
 * activity the last screen started, so the tests also check what each action starts next.
 */
package au.gov.melmerix.authenticator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;

import au.gov.melmerix.authenticator.Authenticator;
import au.gov.melmerix.authenticator.Harness;
import au.gov.melmerix.authenticator.R;
import au.gov.melmerix.authenticator.fragment.SettingsFragment;
import au.gov.melmerix.authenticator.fragment.SettingsLockFragment;
import au.gov.melmerix.authenticator.lock.LockHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

import static au.gov.melmerix.authenticator.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Stored before each test; it must survive a cancelled unlink and be gone after an unlink or a
     * logout.
     */
    private static final String SEED = "JBSWY3DPEHPK3PXP";

    @Before
    public void setUp() throws Exception {
        Harness.resetAppState();
        Authenticator.sharedInstance().setSeed(SEED);
    }

    private static SettingsFragment fragmentOf(Activity settings) {
        // The main list sits in settings_content; the Logout item sits in a second fragment in
        // settings_general_content.
        return (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.settings_content);
    }

    private static void click(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        // Items with a click listener are clicked through it, others through the fragment's
        // onPreferenceTreeClick.
        if (preference.getOnPreferenceClickListener() != null) {
            preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        } else {
            fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), preference);
        }
    }

    private static String loadedPage(Activity help) {
        // The HTML that the help WebView was last given through loadData, not a loaded URL.
        return shadowOf((WebView) help.findViewById(R.id.id_help_webview)).getLastLoadData().data;
    }

    @Test
    public void theTokenScreenMenuOpensSettingsWithItsItems() throws Exception {
        TokenGeneratorActivity token = Harness.start(TokenGeneratorActivity.class);
        shadowOf(token).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = (SettingsActivity) Harness.next(token);
        SettingsFragment fragment = fragmentOf(settings);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < fragment.getPreferenceScreen().getPreferenceCount(); i++) {
            titles.append(fragment.getPreferenceScreen().getPreference(i).getTitle()).append(';');
        }
        // The titles in screen order, each followed by a semicolon.
        assertEquals("App lock;Sync now;About;Terms and conditions;Unlink account;Help;", titles.toString());
        PreferenceFragment general = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_general_content);
        assertEquals("Logout", general.findPreference("logout_button").getTitle());
        // With no lock set in this test, App lock reads Disabled.
        assertEquals("Disabled", fragment.findPreference("App lock").getSummary());

        click(fragment, "App lock");
        SettingsLockActivity lock = (SettingsLockActivity) Harness.next(settings);
        // Runs what is queued on the main looper before the lock screen's fragments are looked up.
        Harness.idleFor(0);
        assertTrue(lock.getFragmentManager().findFragmentById(R.id.settings_content) instanceof SettingsLockFragment);
        // The lock settings screen holds only the lock fragment and no general one.
        assertNull(lock.getFragmentManager().findFragmentById(R.id.settings_general_content));
    }

    @Test
    public void theAppLockStatusIsRenewedOnReturn() throws Exception {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        LockHandler.setLockType(LockHandler.LockType.PIN);
        // Pausing and resuming makes the screen read the lock type again; the summary follows each
        // change.
        settings.pause().resume();
        assertEquals("Enabled", fragmentOf(settings.get()).findPreference("App lock").getSummary());
        LockHandler.setLockType(LockHandler.LockType.NONE);
        settings.pause().resume();
        assertEquals("Disabled", fragmentOf(settings.get()).findPreference("App lock").getSummary());
    }

    @Test
    public void aboutAndHelpShowTheirPagesAndReturnWithoutTheLock() throws Exception {
        LockHandler.setLockType(LockHandler.LockType.PIN);
        LockHandler.setLockValue("1357");
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        SettingsFragment fragment = fragmentOf(settings);
        assertEquals("Enabled", fragment.findPreference("App lock").getSummary());

        click(fragment, "About");
        // The steps follow Android's order when one screen opens another: settings pauses, the
        // help screen is created, then settings stops.
        controller.pause();
        // Peeked, not taken, so the same intent can be handed back as the request in receiveResult
        // below.
        Intent about = shadowOf(settings).peekNextStartedActivity();
        ActivityController<MenuHelpActivity> help = Robolectric.buildActivity(
                MenuHelpActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        controller.stop();
        String page = loadedPage(help.get());
        assertTrue(page.contains("<b>Version: </b>1.0.99"));
        // The version placeholder in the page must have been replaced by the app's version.
        assertFalse(page.contains("@@version@@"));
        help.pause();
        // Going back: help pauses, settings gets a cancelled result and restarts, then help stops,
        // with a PIN lock set.
        shadowOf(settings).receiveResult(about, Activity.RESULT_CANCELED, null);
        controller.restart().resume();
        help.stop();

        click(fragmentOf(settings), "Help_Help");
        // The first start after that return must be the help page, whose page carries the unlink
        // script call, and nothing else may follow, so returning from About started no lock
        // screen.
        assertTrue(loadedPage(Harness.next(settings)).contains("Authenticator.unlinkAccount()"));
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void termsOpenTheFileViewer() throws Exception {
        SettingsActivity settings = Harness.start(SettingsActivity.class);
        click(fragmentOf(settings), "Terms and conditions");
        FileViewerActivity terms = (FileViewerActivity) Harness.next(settings);
        assertEquals("Terms and conditions", terms.getTitle());
        // The viewer shows the terms text from the app's string resource.
        assertEquals(terms.getString(R.string.action_terms_and_conditions_screen_text), text(terms, R.id.fileContent));
    }

    @Test
    public void unlinkAsksFirstThenClearsEverythingAndTheLauncherLinksAgain() throws Exception {
        LockHandler.setLockType(LockHandler.LockType.PIN);
        LockHandler.setLockValue("1357");
        SettingsActivity settings = Harness.start(SettingsActivity.class);
        click(fragmentOf(settings), "Unlink account");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.unlink_account_prompt), shadowOf(dialog).getMessage());

        // The positive button keeps the account, so the seed is unchanged.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idleFor(0);
        assertEquals(SEED, Authenticator.sharedInstance().getSeed());

        click(fragmentOf(settings), "Unlink account");
        // The negative button is the one that unlinks, clearing both the seed and the lock type.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.idleFor(0);
        assertEquals("", Authenticator.sharedInstance().getSeed());
        assertEquals(LockHandler.LockType.NONE, LockHandler.getLockType());
        // After unlinking, the token screen opens and, with no seed, moves on to the browser
        // screen.
        Activity launcher = Harness.next(settings);
        assertTrue(launcher instanceof TokenGeneratorActivity);
        assertTrue(Harness.next(launcher) instanceof BrowserActivity);
    }

    @Test
    public void theHelpPageUnlinkLinkAsksToUnlink() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuHelpActivity.class)
                .putExtra(HelpActivity.HELP_RESOURCE_URL, R.string.menu_help_file);
        MenuHelpActivity help = Robolectric.buildActivity(MenuHelpActivity.class, intent).setup().get();
        // The page's script object is registered under the name Authenticator; setAccessible lets
        // unlinkAccount be called by reflection even when its class is not public.
        Object page = shadowOf((WebView) help.findViewById(R.id.id_help_webview)).getJavascriptInterface("Authenticator");
        Method unlink = page.getClass().getMethod("unlinkAccount");
        unlink.setAccessible(true);
        unlink.invoke(page);
        // The page's unlink call shows the same prompt as the settings item.
        assertEquals(help.getString(R.string.unlink_account_prompt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void logoutClearsEverythingAndTheTokenScreenAsksToLink() throws Exception {
        SettingsActivity settings = Harness.start(SettingsActivity.class);
        // Logout sits in the general fragment and clears the seed at once, with no prompt in
        // between.
        click((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_general_content), "logout_button");
        assertEquals("", Authenticator.sharedInstance().getSeed());
        Activity token = Harness.next(settings);
        assertTrue(token instanceof TokenGeneratorActivity);
        assertTrue(Harness.next(token) instanceof BrowserActivity);
    }

    @Test
    public void theLibraryHelpShowsItsTextAndPageAndAnswersUnlinkOrUp() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.bratania.android.lockpattern.util.HelpActivity.class)
                .putExtra(com.bratania.android.lockpattern.util.HelpActivity.HELP_TEXT, "Pattern help")
                .putExtra(com.bratania.android.lockpattern.util.HelpActivity.HELP_RESOURCE_URL, R.string.app_lock_help_file);
        Activity help = Robolectric.buildActivity(com.bratania.android.lockpattern.util.HelpActivity.class, intent).setup().get();
        // The text extra appears in help_content and the resource page in the WebView.
        assertEquals("Pattern help", text(help, R.id.help_content));
        assertTrue(loadedPage(help).contains("App lock"));

        help.findViewById(R.id.unlinkButton_p).performClick();
        // The unlink button answers UNLINK_ACCOUNT to its caller and finishes the screen.
        assertEquals(com.bratania.android.lockpattern.util.HelpActivity.UNLINK_ACCOUNT, shadowOf(help).getResultCode());
        assertTrue(help.isFinishing());

        // A new instance is built because the first one has finished; Up through the home item
        // answers HELP_FINISHED.
        help = Robolectric.buildActivity(com.bratania.android.lockpattern.util.HelpActivity.class, intent).setup().get();
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertEquals(com.bratania.android.lockpattern.util.HelpActivity.HELP_FINISHED, shadowOf(help).getResultCode());
    }
}
