/*
 * Robolectric tests of time sync against a local SignInServer on port 8089. Before each test the
 * app state is reset, the server is started and a seed is set. A sync is then driven in one of
 * three ways: through the settings screen's Sync Now preference, through a SyncNowController with
 * a presenter that collects the result, or by opening the token screen. The server's
 * timeOffsetMinutes and timeStatus fields are set before a sync to choose its outcome, and
 * stopping the server or turning on airplane mode gives the failure cases. Outcomes are read from
 * the latest alert dialog, the TOTP clock's correction minutes and the stored preferences.
 */
package au.gov.melmerix.authenticator.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.Preference;

import au.gov.melmerix.authenticator.Authenticator;
import au.gov.melmerix.authenticator.Constants;
import au.gov.melmerix.authenticator.Harness;
import au.gov.melmerix.authenticator.Helper;
import au.gov.melmerix.authenticator.R;
import au.gov.melmerix.authenticator.activity.LinkAccountTest;
import au.gov.melmerix.authenticator.activity.SettingsActivity;
import au.gov.melmerix.authenticator.activity.TokenGeneratorActivity;

import com.google.android.apps.authenticator.testability.DependencyInjector;
import com.google.android.apps.authenticator.timesync.NetworkTimeProvider;
import com.google.android.apps.authenticator.timesync.SyncNowController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import signin.SignInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {

    /**
     * Passed to assertShowsCode as well as set as the app seed, so the expected code is worked out
     * from the same secret the app uses.
     */
    private static final String SEED = "JBSWY3DPEHPK3PXP";
    /**
     * A fresh server is created for each test and stopped in tearDown; some tests also stop it
     * partway through to make the time endpoint unreachable.
     */
    private SignInServer server;

    @Before
    public void setUp() throws Exception {
        // The reset runs before the server starts and the seed is set, so no sync state or time
        // correction carries over from an earlier test.
        Harness.resetAppState();
        server = new SignInServer(8089);
        server.start();
        Authenticator.sharedInstance().setSeed(SEED);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * The cast fails if the fragment at R.id.settings_content is not a SettingsFragment.
     */
    private SettingsFragment openSettings() {
        SettingsActivity settings = Harness.start(SettingsActivity.class);
        return (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.settings_content);
    }

    /**
     * Calls onPreferenceTreeClick directly with the preference found by its string key, so the
     * sync starts without any view being clicked.
     */
    private static void syncNow(SettingsFragment fragment) {
        Preference syncNow = fragment.findPreference(fragment.getString(R.string.action_sync_now));
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), syncNow);
    }

    /**
     * Waits until the latest alert dialog no longer shows the progress text, which means the
     * result has replaced it. A null message also counts as different, so when no alert dialog
     * exists this returns null at once.
     */
    private static String awaitDialogMessage(String progressMessage) throws InterruptedException {
        Harness.waitFor(() -> !progressMessage.equals(latestDialogMessage()));
        return latestDialogMessage();
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is a CharSequence, so String.valueOf turns it into a String that can be
        // compared with plain strings.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void syncNowCorrectsTheClockAndTheCodeFollows() throws Exception {
        // The server reports a time 10 minutes ahead, so the sync should record a +10 minute
        // correction.
        server.timeOffsetMinutes = 10;
        SettingsFragment fragment = openSettings();
        syncNow(fragment);
        // This is read straight after the click, while the background sync is still running, so
        // the latest dialog is the progress dialog.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        assertEquals("Sync successful.", awaitDialogMessage("Sync in progress..."));
        assertFalse(progress.isShowing());
        // Only the first six characters of the stored last-sync date-time have to appear after
        // "Last Synced: " in the summary.
        assertTrue(fragment.findPreference(fragment.getString(R.string.action_sync_now)).getSummary().toString()
                .contains("Last Synced: " + Helper.getPreference(Constants.LAST_SYNC_DATE_TIME).substring(0, 6)));
        assertEquals(10, DependencyInjector.getTotpClock().getTimeCorrectionMinutes());

        TokenGeneratorActivity token = Harness.start(TokenGeneratorActivity.class);
        // 10 * 60000 = 600000 ms, the same 10-minute correction in milliseconds, so the code shown
        // must be the one for the corrected time.
        LinkAccountTest.assertShowsCode(token, SEED, 10 * 60000);
    }

    @Test
    public void failedSyncsShowTheirDialogs() throws Exception {
        // An HTTP 500 from the time endpoint is expected to show time_sync_server_error.
        server.timeStatus = 500;
        SettingsFragment fragment = openSettings();
        syncNow(fragment);
        assertEquals(fragment.getString(R.string.time_sync_server_error), awaitDialogMessage("Sync in progress..."));

        // With the server stopped, the settings screen still shows the server-error text and not a
        // connection message.
        server.stop();
        syncNow(fragment);
        assertEquals(fragment.getString(R.string.time_sync_server_error), awaitDialogMessage("Sync in progress..."));

        Harness.setAirplaneMode(true);
        syncNow(fragment);
        // The airplane-mode message is read without waiting, so it is expected to be shown as soon
        // as the click returns. None of the three failures marks the app as synced.
        assertEquals("Connection failed. Please check your internet connection.", latestDialogMessage());
        assertFalse(Helper.hasSyncedPreviously());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheSync() throws Exception {
        server.timeOffsetMinutes = 10;
        SettingsFragment fragment = openSettings();
        syncNow(fragment);
        // Cancels the progress dialog before the sync can finish.
        ShadowDialog.getLatestDialog().cancel();
        Harness.idleFor(0);
        assertEquals("Sync cancelled", ShadowToast.getTextOfLatestToast());
        // Three seconds later, the latest alert dialog still holds the progress text, so no result
        // dialog was shown, and nothing is recorded as synced.
        Harness.idleFor(3000);
        assertEquals("Sync in progress...", latestDialogMessage());
        assertFalse(Helper.hasSyncedPreviously());
    }

    /**
     * Runs one sync outside any screen, using the injected TOTP clock and a NetworkTimeProvider
     * over the app's HTTP client, and blocks until onDone has stored an outcome. The one-element
     * array lets the anonymous presenter write the result. The wait relies on attach starting the
     * sync.
     */
    private static SyncNowController.Result sync() throws InterruptedException {
        SyncNowController.Result[] result = new SyncNowController.Result[1];
        new SyncNowController(DependencyInjector.getTotpClock(), new NetworkTimeProvider(Authenticator.httpClient()))
                .attach(new SyncNowController.Presenter() {
                    public void onStarted() { }

                    public void onDone(SyncNowController.Result done, String message) {
                        result[0] = done;
                    }
                });
        Harness.waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void theControllerTellsEachOutcomeApart() throws Exception {
        // The server starts with no offset, so the first sync finds the clock already correct.
        assertEquals(SyncNowController.Result.TIME_ALREADY_CORRECT, sync());
        // An offset of -3 is corrected and stored on the TOTP clock as -3 minutes.
        server.timeOffsetMinutes = -3;
        assertEquals(SyncNowController.Result.TIME_CORRECTED, sync());
        assertEquals(-3, DependencyInjector.getTotpClock().getTimeCorrectionMinutes());
        // A 503 maps to SERVER_ERROR. Once the server is stopped, the controller reports a
        // connectivity issue, unlike the settings dialog, which showed the server-error text.
        server.timeStatus = 503;
        assertEquals(SyncNowController.Result.SERVER_ERROR, sync());
        server.stop();
        assertEquals(SyncNowController.Result.ERROR_CONNECTIVITY_ISSUE, sync());

        // Binds port 8089 again with a raw socket that accepts a connection and closes it without
        // any reply, which the controller reports as NO_RESPONSE. Closing the socket at the end of
        // this block makes accept throw, which ends the thread.
        try (ServerSocket silent = new ServerSocket(8089)) {
            new Thread(() -> {
                // Reads each request and closes the connection without an answer.
                while (true) {
                    try (Socket socket = silent.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        // Reads up to the blank line that ends the HTTP headers. If the client
                        // closes first, readLine returns null, isEmpty throws, and the catch ends
                        // the thread.
                        while (!request.readLine().isEmpty()) { }
                    } catch (Exception e) {
                        return;
                    }
                }
            }).start();
            assertEquals(SyncNowController.Result.NO_RESPONSE, sync());
        }
        // None of the failed outcomes clears or changes the -3 correction from the last successful
        // sync.
        assertEquals(-3, DependencyInjector.getTotpClock().getTimeCorrectionMinutes());
    }

    @Test
    public void theTokenScreenSyncsQuietlyFirstAndAfterTheDeviceTimeChanges() throws Exception {
        // Opening the token screen runs a first sync with no dialog, so the test waits until a
        // sync has been recorded.
        server.timeOffsetMinutes = 5;
        Harness.start(TokenGeneratorActivity.class);
        Harness.waitFor(Helper::hasSyncedPreviously);
        assertEquals(5, DependencyInjector.getTotpClock().getTimeCorrectionMinutes());

        // An ACTION_TIME_CHANGED broadcast is expected to store "1" under TIME_CHANGE_RECEIVED.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        Harness.idleFor(0);
        assertEquals("1", Helper.getPreference(Constants.TIME_CHANGE_RECEIVED));

        // With the server back at offset 0, opening the token screen again syncs once more, clears
        // the correction and shows no alert dialog. The code then matches the uncorrected time.
        server.timeOffsetMinutes = 0;
        TokenGeneratorActivity token = Harness.start(TokenGeneratorActivity.class);
        Harness.waitFor(() -> !Helper.didDeviceTimeChangedAfterSync());
        assertEquals(0, DependencyInjector.getTotpClock().getTimeCorrectionMinutes());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        LinkAccountTest.assertShowsCode(token, SEED, 0);
    }
}
