/*
 * Robolectric tests of the pattern app lock. They cover setting a pattern from the lock settings,
 * asking for it when a screen returns from the background, counting wrong draws up to a lockout
 * and an unlink, and switching between pattern and PIN. They also cover removing the lock, the
 * help screen and the login credential check. A pattern is a string of grid cell digits that draw
 * taps in and confirms with Done. Most tests start from createPattern, which stores 12369 and
 * returns the running settings controller. Shared steps such as message, unlocks and clickButton
 * come from PinLockTest.
 */
package au.gov.melmerix.authenticator.lock;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.view.MotionEvent;
import android.support.v7.app.ActionBarActivity;

import au.gov.melmerix.authenticator.Authenticator;
import au.gov.melmerix.authenticator.Harness;
import au.gov.melmerix.authenticator.Helper;
import au.gov.melmerix.authenticator.R;
import au.gov.melmerix.authenticator.activity.LoginActivity;
import au.gov.melmerix.authenticator.activity.SettingsLockActivity;
import au.gov.melmerix.authenticator.activity.TokenGeneratorActivity;

import com.bratania.android.lockpattern.LockPatternActivity;
import com.bratania.android.lockpattern.util.HelpActivity;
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
import static au.gov.melmerix.authenticator.lock.PinLockTest.assertBackGoesHome;
import static au.gov.melmerix.authenticator.lock.PinLockTest.clickButton;
import static au.gov.melmerix.authenticator.lock.PinLockTest.lockFragmentOf;
import static au.gov.melmerix.authenticator.lock.PinLockTest.message;
import static au.gov.melmerix.authenticator.lock.PinLockTest.setTimeoutToAMinute;
import static au.gov.melmerix.authenticator.lock.PinLockTest.unlocks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {

    /**
     * Set as the app seed before each test, so a test can tell whether a lock change kept it or an
     * unlink cleared it to "".
     */
    private static final String SEED = "JBSWY3DPEHPK3PXP";

    @Before
    public void setUp() throws Exception {
        Harness.resetAppState();
        Authenticator.sharedInstance().setSeed(SEED);
    }

    /**
     * Returns the same screen, so a draw can be nested inside message(...) or passed to
     * returnResult.
     */
    private static Activity draw(Activity patternScreen, String cells) {
        Harness.tap(patternScreen, R.id.patternGrid, cells);
        Harness.click(patternScreen, R.id.patternDone);
        return patternScreen;
    }

    /**
     * Calls the lock-type preference's change listener directly with "Pattern" or "PIN", then
     * returns the next activity that settings starts: a create screen, or a check screen when a
     * lock already exists.
     */
    private static Activity chooseLockType(SettingsLockActivity settings, String type) throws Exception {
        Preference lockType = lockFragmentOf(settings).findPreference("preference_key_lock_type");
        lockType.getOnPreferenceChangeListener().onPreferenceChange(lockType, type);
        return Harness.next(settings);
    }

    /**
     * Sets the pattern 1-2-3-6-9 through the app lock settings.
     */
    private static ActivityController<SettingsLockActivity> createPattern() throws Exception {
        ActivityController<SettingsLockActivity> controller = Robolectric.buildActivity(SettingsLockActivity.class).setup();
        Activity create = chooseLockType(controller.get(), "Pattern");
        // The first draw asks for confirmation. A second draw that differs in its last cell
        // (12365) is rejected, and the third draw matches.
        assertEquals("Draw The Pattern Again To Confirm", message(draw(create, "12369")));
        assertEquals("The Patterns Do Not Match. Draw It Again To Confirm", message(draw(create, "12365")));
        draw(create, "12369");
        // Hands the create screen's result back to settings, after which the stored lock type must
        // be PATTERN.
        Harness.returnResult(controller.get(), create);
        assertEquals(LockHandler.LockType.PATTERN, LockHandler.getLockType());
        assertTrue(unlocks("12369"));
        return controller;
    }

    @Test
    public void creatingAPatternSetsTheLock() throws Exception {
        createPattern();
        assertEquals(SEED, Authenticator.sharedInstance().getSeed());
    }

    @Test
    public void returningFromTheBackgroundAsksForThePatternAndCountsWrongOnes() throws Exception {
        // Settings is closed, so the token screen is the only one left. Sending it to the
        // background and back (pause, stop, restart, resume) starts the unlock screen.
        createPattern().pause().stop().destroy();
        ActivityController<TokenGeneratorActivity> token = Robolectric.buildActivity(TokenGeneratorActivity.class).setup();
        token.pause().stop().restart().resume();
        Activity unlock = Harness.next(token.get());
        assertTrue(unlock instanceof LockPatternActivity);

        draw(unlock, "147");
        // Two attempts are left after one wrong draw, so each round allows three.
        assertEquals("You Have 2 Attempt(s) Left", text(unlock, R.id.statusMessage));
        draw(unlock, "12369");
        Harness.returnResult(token.get(), unlock);
        // After a successful unlock, a pause and resume without a stop starts no new unlock
        // screen.
        token.pause().resume();
        assertNull(shadowOf(token.get()).getNextStartedActivity());

        token.pause().stop().restart().resume();
        unlock = Harness.next(token.get());
        draw(unlock, "147");
        draw(unlock, "147");
        draw(unlock, "147");
        // A third wrong draw in the round reaches the maximum and starts a lockout. The message
        // starts with 59 minutes remaining, and even the right pattern is then refused.
        assertEquals(unlock.getString(R.string.max_attempts_reached), text(unlock, R.id.statusMessage));
        assertTrue(message(unlock).startsWith("Locked For 59 Minutes"));
        draw(unlock, "12369");
        assertFalse(unlock.isFinishing());

        // Moving locked_device_time back by 3600001 ms, one hour and one millisecond, ends the
        // lockout, so the right pattern now finishes the unlock screen.
        Helper.setPreference("locked_device_time", Long.toString(System.currentTimeMillis() - 3600001));
        draw(unlock, "12369");
        assertTrue(unlock.isFinishing());
    }

    @Test
    public void twentyWrongPatternsUnlinkAcrossTheLockout() throws Exception {
        createPattern().pause().stop().destroy();
        ActivityController<TokenGeneratorActivity> token = Robolectric.buildActivity(TokenGeneratorActivity.class).setup();
        token.pause().stop().restart().resume();
        Activity unlock = Harness.next(token.get());
        // Draws 19 wrong patterns (i runs from 1 to 19). Only three fit in a round before the
        // lockout, so the wrong draws made during the lockout must count too.
        for (int i = 1; i < 20; i++) {
            draw(unlock, "147");
        }
        assertTrue(message(unlock).startsWith("Locked For 59 Minutes"));
        // The twentieth wrong draw shows the max_attempts_message dialog and clears the seed.
        draw(unlock, "147");
        assertEquals(unlock.getString(R.string.max_attempts_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("", Authenticator.sharedInstance().getSeed());
    }

    @Test
    public void changingBetweenPatternAndPinAsksForTheCurrentLockFirst() throws Exception {
        SettingsLockActivity settings = createPattern().get();
        // Switching to PIN first opens a check screen titled Remove Pattern, where the current
        // pattern has to be drawn.
        Activity check = chooseLockType(settings, "PIN");
        assertEquals("Remove Pattern", ((ActionBarActivity) check).getSupportActionBar().getTitle());
        Harness.returnResult(settings, draw(check, "12369"));
        Activity createPin = Harness.next(settings);
        // The same PIN is typed twice, once to create it and once to confirm it.
        Harness.tap(createPin, R.id.numericPad, "1357");
        Harness.tap(createPin, R.id.numericPad, "1357");
        Harness.returnResult(settings, createPin);
        assertEquals(LockHandler.LockType.PIN, LockHandler.getLockType());
        assertTrue(unlocks("1357"));

        // Switching back to pattern checks the current PIN on a LockPinActivity before the pattern
        // create screen starts.
        check = chooseLockType(settings, "Pattern");
        assertTrue(check instanceof LockPinActivity);
        Harness.tap(check, R.id.numericPad, "1357");
        Harness.returnResult(settings, check);
        Activity createPattern = Harness.next(settings);
        // The new pattern is drawn twice, and the second draw's screen is returned to settings.
        // Both switches keep the seed.
        draw(createPattern, "7415");
        Harness.returnResult(settings, draw(createPattern, "7415"));
        assertEquals(LockHandler.LockType.PATTERN, LockHandler.getLockType());
        assertTrue(unlocks("7415"));
        assertEquals(SEED, Authenticator.sharedInstance().getSeed());
    }

    /**
     * Sends the screen that settings started last to the background and back: it asks for the
     * pattern, once.
     */
    private static Activity leaveAndReturn(Class<? extends Activity> type, Activity settings) throws Exception {
        // Builds the screen from the intent that settings started last, so it gets the same
        // extras. Sending it to the background and back opens the pattern unlock screen. After the
        // right pattern, a resume starts nothing more. The screen is returned so the caller can
        // check its own message.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, shadowOf(settings).getNextStartedActivity()).setup();
        screen.pause().stop().restart().resume();
        Activity unlock = Harness.next(screen.get());
        assertEquals("Draw Your Pattern To Unlock", message(unlock));
        Harness.returnResult(screen.get(), draw(unlock, "12369"));
        screen.pause().resume();
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        return screen.get();
    }

    @Test
    public void lockScreensLeftInTheBackgroundAskForThePatternOnReturn() throws Exception {
        SettingsLockActivity settings = createPattern().get();
        clickButton(settings, "change_button");
        // The change button opens a pattern check screen. Even that check screen asks for the
        // pattern when it comes back from the background.
        assertEquals("Draw Current Pattern", message(leaveAndReturn(LockPatternActivity.class, settings)));

        // Choosing PIN and drawing the pattern on its check screen makes settings start the PIN
        // create screen, which is also locked when it comes back.
        Harness.returnResult(settings, draw(chooseLockType(settings, "PIN"), "12369"));
        assertEquals("Enter PIN", message(leaveAndReturn(LockPinActivity.class, settings)));
    }

    @Test
    public void removingThePatternConfirmsAndLeavesNoLock() throws Exception {
        SettingsLockActivity settings = createPattern().get();
        clickButton(settings, "remove_button");
        // The right pattern on the remove check screen does not finish it; a confirmation dialog
        // is shown instead.
        Activity check = draw(Harness.next(settings), "12369");
        assertFalse(check.isFinishing());
        // Pressing the dialog's negative button and then returning the check screen's result
        // leaves no lock and keeps the seed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.idleFor(0);
        Harness.returnResult(settings, check);
        assertEquals(LockHandler.LockType.NONE, LockHandler.getLockType());
        assertEquals(SEED, Authenticator.sharedInstance().getSeed());
    }

    @Test
    public void helpGetsThePinParametersAndItsUnlinkUnlinks() throws Exception {
        // Settings with no lock set. The create screen's help menu must start HelpActivity with
        // LockPinActivity as the PinActivity extra and with a PinParameters extra.
        SettingsLockActivity settings = Robolectric.buildActivity(SettingsLockActivity.class).setup().get();
        Activity create = chooseLockType(settings, "Pattern");
        shadowOf(create).clickMenuItem(R.id.help_button);
        Intent help = shadowOf(create).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(LockPinActivity.class, help.getSerializableExtra("PinActivity"));
        assertTrue(help.hasExtra("PinParameters"));

        // Feeding an UNLINK_ACCOUNT result back to the create screen clears the seed and starts
        // the token screen.
        shadowOf(create).receiveResult(help, HelpActivity.UNLINK_ACCOUNT, new Intent());
        assertEquals("", Authenticator.sharedInstance().getSeed());
        assertTrue(Harness.next(create) instanceof TokenGeneratorActivity);
    }

    @Test
    public void helpOpenedFromAnUnlockScreenStartsNoLockTimer() throws Exception {
        SettingsLockActivity settings = createPattern().get();
        // With a one-minute timeout, 61 s of idling starts an unlock screen over settings, and
        // help is opened from that unlock screen.
        setTimeoutToAMinute(settings);
        Harness.idleFor(61000);
        Activity unlock = Harness.next(settings);
        shadowOf(unlock).clickMenuItem(R.id.help_button);
        Activity help = Harness.next(unlock);
        // A touch on the help screen counts as user activity. Even so, another 61 s later help has
        // started nothing.
        help.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Harness.idleFor(61000);
        assertNull(shadowOf(help).getNextStartedActivity());
    }

    @Test
    public void backOnThePinUnlockScreenThatTheHelpTimerOpensGoesHome() throws Exception {
        // A PIN lock with a one-minute timeout. Switching to pattern checks the PIN first, and
        // help is opened from the pattern create screen. After 61 s, help starts an unlock screen,
        // where back goes to the home screen.
        SettingsLockActivity settings = PinLockTest.createPin().get();
        setTimeoutToAMinute(settings);
        Activity check = chooseLockType(settings, "Pattern");
        Harness.tap(check, R.id.numericPad, "1357");
        Harness.returnResult(settings, check);
        Activity create = Harness.next(settings);
        shadowOf(create).clickMenuItem(R.id.help_button);
        Activity help = Harness.next(create);
        Harness.idleFor(61000);
        assertBackGoesHome(Harness.next(help));
    }

    @Test
    public void loginChecksThePattern() throws Exception {
        createPattern();
        // A credential-check intent to LoginActivity starts a pattern check screen. The right
        // pattern makes login answer RESULT_OK.
        Intent credCheck = new Intent(LoginActivity.ACTION_CREDCHECK_SERVICE, null, RuntimeEnvironment.getApplication(), LoginActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, credCheck).setup().get();
        Activity check = Harness.next(login);
        Harness.returnResult(login, draw(check, "12369"));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }
}
