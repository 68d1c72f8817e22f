/*
 * Robolectric tests of the PIN app lock, together with static helpers that PatternLockTest also
 * uses. The tests cover creating a PIN under its rules, and asking for it on return from the
 * background, after a timeout or in a new process. They also cover wrong-PIN counting, lockout and
 * unlink, changing and removing the PIN, the key store's save results and the login activity's
 * credential check. The helpers drive the lock settings fragment by calling its preference
 * listeners directly and read screens through text by view id. createPin leaves PIN 1357 stored
 * with an immediate timeout and returns the settings controller so tests can go on from it.
 */
package au.gov.melmerix.authenticator.lock;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import au.gov.melmerix.authenticator.Authenticator;
import au.gov.melmerix.authenticator.Harness;
import au.gov.melmerix.authenticator.Helper;
import au.gov.melmerix.authenticator.R;
import au.gov.melmerix.authenticator.activity.LoginActivity;
import au.gov.melmerix.authenticator.activity.SettingsLockActivity;
import au.gov.melmerix.authenticator.activity.TokenGeneratorActivity;

import com.bratania.android.lockpattern.util.PatternLockHelper;
import com.misaren.pinview.LockPinActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static au.gov.melmerix.authenticator.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

    /**
     * Set as the app seed before each test, so a test can check whether it survives or is cleared
     * to "".
     */
    private static final String SEED = "JBSWY3DPEHPK3PXP";

    @Before
    public void setUp() throws Exception {
        Harness.resetAppState();
        Authenticator.sharedInstance().setSeed(SEED);
    }

    static PreferenceFragment lockFragmentOf(Activity settings) {
        Harness.idleFor(0);
        // The cast fails if the fragment at R.id.settings_content is not a PreferenceFragment.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_content);
    }

    /**
     * Clicks the Change or Remove button of the app lock settings.
     */
    static void clickButton(Activity settings, String key) {
        Preference button = lockFragmentOf(settings).findPreference(key);
        // Calls the click listener directly, bypassing the view; a preference with no listener
        // throws a NullPointerException here.
        button.getOnPreferenceClickListener().onPreferenceClick(button);
    }

    /**
     * Sets the lock timeout of the app lock settings to one minute.
     */
    static void setTimeoutToAMinute(Activity settings) {
        Preference timeout = lockFragmentOf(settings).findPreference("preference_key_lock_timeout");
        // The value is in milliseconds: "60000" is one minute, which the summary shows as "1
        // minute".
        timeout.getOnPreferenceChangeListener().onPreferenceChange(timeout, "60000");
    }

    /**
     * Back on an unlock screen goes to the home screen and leaves the unlock screen in place.
     */
    static void assertBackGoesHome(Activity unlock) {
        unlock.onBackPressed();
        assertFalse(unlock.isFinishing());
        // Fails with a NullPointerException if back starts no activity at all.
        assertTrue(shadowOf(unlock).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    private static Activity enterPin(Activity pinScreen, String pin) {
        // Types each digit on the numeric pad, then returns the screen so the call can be nested.
        Harness.tap(pinScreen, R.id.numericPad, pin);
        return pinScreen;
    }

    /**
     * The message line of the PIN or pattern screen.
     */
    static String message(Activity pinScreen) {
        // Used for both the PIN screen and the pattern screen, since both show their prompt in
        // R.id.additionalMessage.
        return text(pinScreen, R.id.additionalMessage);
    }

    /**
     * Whether the stored lock value opens for this PIN or pattern.
     */
    static boolean unlocks(String pin) {
        // Checks a PIN, or a pattern's cell digits such as "12369", against the lock value stored
        // under preference_key_lock_value.
        return PatternLockHelper.okToUnlock(pin, LockHandler.getLockValue(), "preference_key_lock_value",
                RuntimeEnvironment.getApplication(), false);
    }

    /**
     * Sets the PIN 1357 through the app lock settings, checking the create rules on the way.
     */
    static ActivityController<SettingsLockActivity> createPin() throws Exception {
        ActivityController<SettingsLockActivity> controller = Robolectric.buildActivity(SettingsLockActivity.class).setup();
        SettingsLockActivity settings = controller.get();
        PreferenceFragment fragment = lockFragmentOf(settings);
        Preference lockType = fragment.findPreference("preference_key_lock_type");
        // The listener returns false, so the preference value is not changed here; a PIN create
        // screen is started instead.
        assertFalse(lockType.getOnPreferenceChangeListener().onPreferenceChange(lockType, "PIN"));
        Activity create = Harness.next(settings);
        assertEquals("Enter PIN", message(create));

        // Both 1234 and 1111 are refused with bad_pin_error and do not move on to confirmation.
        assertEquals(create.getString(R.string.bad_pin_error), message(enterPin(create, "1234")));
        assertEquals(create.getString(R.string.bad_pin_error), message(enterPin(create, "1111")));
        // 1357 is accepted and asks for re-entry. A different second entry (1358) gives
        // pin_match_error, and re-entering 1357 completes the PIN.
        assertEquals("Re-enter PIN", message(enterPin(create, "1357")));
        assertEquals(create.getString(R.string.pin_match_error), message(enterPin(create, "1358")));
        enterPin(create, "1357");
        Harness.returnResult(settings, create);

        // Once the result reaches settings, the lock type is PIN, and the summaries show PIN with
        // an Immediately timeout.
        assertEquals(LockHandler.LockType.PIN, LockHandler.getLockType());
        assertEquals("PIN", lockType.getSummary());
        assertEquals("Immediately", fragment.findPreference("preference_key_lock_timeout").getSummary());
        assertTrue(unlocks("1357"));
        return controller;
    }

    @Test
    public void creatingAPinFollowsTheRulesAndSetsTheLock() throws Exception {
        createPin();
        assertEquals(SEED, Authenticator.sharedInstance().getSeed());
    }

    @Test
    public void returningFromTheBackgroundAsksForThePinAndCountsWrongOnes() throws Exception {
        createPin().pause().stop().destroy();
        ActivityController<TokenGeneratorActivity> token = Robolectric.buildActivity(TokenGeneratorActivity.class).setup();
        // A first start with no trip to the background asks for nothing.
        assertNull(shadowOf(token.get()).getNextStartedActivity());
        token.pause().stop().restart().resume();
        Activity unlock = Harness.next(token.get());
        assertEquals("Enter A PIN To Unlock", message(unlock));

        enterPin(unlock, "2468");
        // One wrong PIN leaves two attempts, so each round allows three.
        assertEquals("You Have 2 Attempt(s) Left", text(unlock, R.id.statusMessage));
        enterPin(unlock, "1357");
        Harness.returnResult(token.get(), unlock);
        token.pause().resume();
        assertNull(shadowOf(token.get()).getNextStartedActivity());

        token.pause().stop().restart().resume();
        unlock = Harness.next(token.get());
        enterPin(unlock, "2468");
        enterPin(unlock, "2468");
        enterPin(unlock, "2468");
        // A third wrong PIN locks the screen with locked_msg, and the right PIN is refused until
        // locked_device_time is moved back by one hour and one millisecond.
        assertEquals(unlock.getString(R.string.max_attempts_reached), text(unlock, R.id.statusMessage));
        assertEquals(unlock.getString(R.string.locked_msg), message(unlock));
        enterPin(unlock, "1357");
        assertFalse(unlock.isFinishing());

        Helper.setPreference("locked_device_time", Long.toString(System.currentTimeMillis() - 3600001));
        enterPin(unlock, "1357");
        assertTrue(unlock.isFinishing());
    }

    @Test
    public void withATimeoutTheLockWaitsForTheTimer() throws Exception {
        ActivityController<SettingsLockActivity> settings = createPin();
        Preference timeout = lockFragmentOf(settings.get()).findPreference("preference_key_lock_timeout");
        // Unlike the lock type, the timeout listener returns true, so the new value is kept and
        // its summary updates.
        assertTrue(timeout.getOnPreferenceChangeListener().onPreferenceChange(timeout, "60000"));
        assertEquals("1 minute", timeout.getSummary());
        settings.pause().stop().destroy();
        ActivityController<TokenGeneratorActivity> token = Robolectric.buildActivity(TokenGeneratorActivity.class).setup();
        // Returning within the one-minute timeout asks for nothing.
        token.pause().stop().restart().resume();
        assertNull(shadowOf(token.get()).getNextStartedActivity());

        // Once 61 s pass, the unlock screen starts over the token screen even though the user
        // never left it.
        Harness.idleFor(61000);
        Activity unlock = Harness.next(token.get());
        assertTrue(unlock instanceof LockPinActivity);
        // The token screen is stopped while the PIN is entered. Its restart afterwards starts no
        // second unlock screen.
        token.pause().stop();
        enterPin(unlock, "1357");
        Harness.returnResult(token.get(), unlock);
        token.restart().resume();
        assertNull(shadowOf(token.get()).getNextStartedActivity());

        // Staying stopped for more than a minute makes the next restart start the PIN screen.
        token.pause().stop();
        Harness.idleFor(61000);
        token.restart().resume();
        assertEquals(LockPinActivity.class.getName(), shadowOf(token.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewProcessAsksForTheLockWhateverTheTimeout() throws Exception {
        setTimeoutToAMinute(createPin().get());
        // Ends the process and relaunches from the package manager's launch intent. The PIN is
        // asked for at once, even with a one-minute timeout. After unlocking, the code has the
        // form three digits, space, three digits.
        Harness.endProcess();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<TokenGeneratorActivity> token = Robolectric.buildActivity(TokenGeneratorActivity.class, launch).setup();
        Activity unlock = Harness.next(token.get());
        assertEquals("Enter A PIN To Unlock", message(unlock));
        enterPin(unlock, "1357");
        Harness.returnResult(token.get(), unlock);
        token.pause().resume();
        assertNull(shadowOf(token.get()).getNextStartedActivity());
        assertTrue(text(token.get(), R.id.tokenCode).matches("\\d{3} \\d{3}"));
    }

    @Test
    public void backOnTheUnlockScreenThatTheTimerOpensGoesHome() throws Exception {
        SettingsLockActivity settings = createPin().get();
        setTimeoutToAMinute(settings);
        // The change button opens a PIN check screen. After 61 s the timer opens an unlock screen
        // over it, where back goes home.
        clickButton(settings, "change_button");
        Activity check = Harness.next(settings);
        Harness.idleFor(61000);
        assertBackGoesHome(Harness.next(check));
    }

    @Test
    public void theKeyStoreReportsWhetherAValueWasSaved() {
        Context app = RuntimeEnvironment.getApplication();
        // Saves with the flag set to true report true, and the saved 1357 unlocks. After 2468 is
        // saved with the flag false, saving 3579 with the flag true reports false.
        assertTrue(PatternLockHelper.saveValue(SEED, "preference_seed", app));
        assertTrue(PatternLockHelper.saveLockValue("1357", "preference_key_lock_value", app, true));
        assertTrue(unlocks("1357"));
        PatternLockHelper.saveLockValue("2468", "preference_key_lock_value", app, false);
        assertFalse(PatternLockHelper.saveLockValue("3579", "preference_key_lock_value", app, true));
    }

    @Test
    public void changingThePinAsksForTheCurrentOneAndRefusesItAgain() throws Exception {
        SettingsLockActivity settings = createPin().get();
        clickButton(settings, "change_button");
        Activity check = Harness.next(settings);
        // The check screen asks for the current PIN. The new-PIN screen then refuses that same PIN
        // with previous_pin_error.
        assertEquals("Enter Current PIN", message(check));
        enterPin(check, "1357");
        Harness.returnResult(settings, check);

        Activity newPin = Harness.next(settings);
        assertEquals("Enter New PIN", message(newPin));
        assertEquals(newPin.getString(R.string.previous_pin_error), message(enterPin(newPin, "1357")));
        enterPin(newPin, "2468");
        enterPin(newPin, "2468");
        Harness.returnResult(settings, newPin);

        // Only the new PIN unlocks, and changing the PIN keeps the seed.
        assertTrue(unlocks("2468"));
        assertFalse(unlocks("1357"));
        assertEquals(SEED, Authenticator.sharedInstance().getSeed());
    }

    @Test
    public void removingThePinConfirmsAndLeavesNoLock() throws Exception {
        SettingsLockActivity settings = createPin().get();
        clickButton(settings, "remove_button");
        Activity check = Harness.next(settings);
        enterPin(check, "1357");
        // The right PIN on the remove check screen shows remove_pin_prompt. The negative button,
        // followed by returning the result, leaves no lock, a "None" summary and the seed intact.
        assertEquals(check.getString(R.string.remove_pin_prompt), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.idleFor(0);
        Harness.returnResult(settings, check);

        assertEquals(LockHandler.LockType.NONE, LockHandler.getLockType());
        assertEquals("None", lockFragmentOf(settings).findPreference("preference_key_lock_type").getSummary());
        assertEquals(SEED, Authenticator.sharedInstance().getSeed());
    }

    @Test
    public void unlinkingForgetsTheUsedPins() throws Exception {
        createPin();
        // After a reset and a new seed, createPin must accept 1357 again at its "Re-enter PIN"
        // step, so the reset also clears the record of earlier PINs.
        Helper.resetPreferences();
        Authenticator.sharedInstance().setSeed(SEED);
        createPin();
    }

    @Test
    public void theTwentiethWrongPinUnlinks() throws Exception {
        createPin().pause().stop().destroy();
        // Setting the counter to 19 makes a single wrong PIN the twentieth. That PIN shows the
        // unlink dialog and clears the seed, and the dialog's negative button leads to the token
        // screen.
        Helper.setPreference("preference_key_lock_incorrect_attempts", "19");
        ActivityController<TokenGeneratorActivity> token = Robolectric.buildActivity(TokenGeneratorActivity.class).setup();
        token.pause().stop().restart().resume();
        Activity unlock = Harness.next(token.get());
        enterPin(unlock, "2468");
        assertEquals(unlock.getString(R.string.max_attempts_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("", Authenticator.sharedInstance().getSeed());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.idleFor(0);
        assertTrue(Harness.next(unlock) instanceof TokenGeneratorActivity);
    }

    @Test
    public void loginChecksThePinOnceThenAnswersItsCaller() throws Exception {
        // With no lock set, a credential check answers RESULT_OK at once and starts no screen.
        Intent credCheck = new Intent(LoginActivity.ACTION_CREDCHECK_SERVICE, null, RuntimeEnvironment.getApplication(), LoginActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, credCheck).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertNull(shadowOf(login).getNextStartedActivity());

        // With a PIN and a new process, login starts a check screen and nothing else. The right
        // PIN then gives RESULT_OK and finishes login.
        createPin();
        Harness.endProcess();
        login = Robolectric.buildActivity(LoginActivity.class, credCheck).setup().get();
        Activity check = Harness.next(login);
        assertNull(shadowOf(login).getNextStartedActivity());
        enterPin(check, "1357");
        Harness.returnResult(login, check);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());

        // The login-screen action goes on to the token screen after the PIN check instead of
        // answering a caller.
        Intent loginScreen = new Intent(LoginActivity.ACTION_LOGIN_SCREEN, null, RuntimeEnvironment.getApplication(), LoginActivity.class);
        login = Robolectric.buildActivity(LoginActivity.class, loginScreen).setup().get();
        check = Harness.next(login);
        enterPin(check, "1357");
        Harness.returnResult(login, check);
        assertTrue(Harness.next(login) instanceof TokenGeneratorActivity);

        login = Robolectric.buildActivity(LoginActivity.class, loginScreen).setup().get();
        // Feeding RESULT_FIRST_USER with no data to login shows the unexpected-error message.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_FIRST_USER, null);
        assertEquals("An unexpected error has occurred.", text(login, R.id.loginMessage));
    }
}
