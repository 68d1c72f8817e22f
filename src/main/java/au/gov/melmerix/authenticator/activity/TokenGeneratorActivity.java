package au.gov.melmerix.authenticator.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import au.gov.melmerix.authenticator.Authenticator;
import au.gov.melmerix.authenticator.Constants;
import au.gov.melmerix.authenticator.Helper;
import au.gov.melmerix.authenticator.R;
import au.gov.melmerix.authenticator.activity.parent.AuthenticatorActionBarActivity;

import com.google.android.apps.authenticator.testability.DependencyInjector;
import com.google.android.apps.authenticator.timesync.NetworkTimeProvider;
import com.google.android.apps.authenticator.timesync.SyncNowController;

import org.apache.commons.codec.binary.Base32;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The launcher: opens BrowserActivity to link the account while no seed is stored, else shows the
 * current code, renewed each period, and syncs the time quietly when it has never synced or the
 * device time has changed since.
 */
public class TokenGeneratorActivity extends AuthenticatorActionBarActivity implements SyncNowController.Presenter {

    private final Handler handler = new Handler();
    private final Runnable tokenRenewer = new Runnable() {
        @Override
        public void run() {
            showToken();
        }
    };
    private SyncNowController syncController;
    private String seed = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token_generator);
    }

    @Override
    protected void onResume() {
        super.onResume();
        seed = Authenticator.sharedInstance().getSeed();
        if (seed.equals("")) {
            Helper.navigateToActivity(this, BrowserActivity.class);
            return;
        }
        showToken();
        if (!Helper.hasSyncedPreviously() || Helper.didDeviceTimeChangedAfterSync()) {
            syncController = new SyncNowController(DependencyInjector.getTotpClock(),
                    new NetworkTimeProvider(Authenticator.httpClient()));
            syncController.attach(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(tokenRenewer);
        if (syncController != null) {
            syncController.detach(this);
        }
    }

    private void showToken() {
        long periodMillis = Constants.AUTHENTICATOR_PERIOD * 1000L;
        long now = DependencyInjector.getTotpClock().currentTimeMillis();
        TextView tokenView = (TextView) findViewById(R.id.tokenCode);
        tokenView.setText(Helper.formatTokenForDisplay(generateToken(seed, now / periodMillis)));
        handler.removeCallbacks(tokenRenewer);
        handler.postDelayed(tokenRenewer, periodMillis - now % periodMillis);
    }

    /**
     * RFC 6238: the 6-digit HOTP (RFC 4226, HMAC-SHA1) of the Base32 seed for the time step.
     */
    static String generateToken(String seed, long timeStep) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(new Base32().decode(seed.toUpperCase(Locale.US)), "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeStep).array());
            int offset = hash[hash.length - 1] & 0x0f;
            int binary = (hash[offset] & 0x7f) << 24 | (hash[offset + 1] & 0xff) << 16
                    | (hash[offset + 2] & 0xff) << 8 | (hash[offset + 3] & 0xff);
            return String.format(Locale.US, "%06d", binary % 1000000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onStarted() {
        // The sync from this screen is quiet: no progress is shown.
    }

    @Override
    public void onDone(SyncNowController.Result result, String message) {
        syncController = null;
        if (Helper.handleTimeSyncCompleted(this, result, message)) {
            showToken();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            Helper.navigateToActivity(this, SettingsActivity.class);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
