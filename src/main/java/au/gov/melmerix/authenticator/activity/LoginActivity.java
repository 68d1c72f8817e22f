/*
 * Gates entry to the app behind the configured lock. showLoginPrompt starts a PIN or pattern
 * checker with the stored lock value, or succeeds at once when no lock is set. onActivityResult
 * maps the checker's result code to success, exit or a fresh prompt. On success, loginSuccessful
 * stamps the current time in LockHandler before routing onward according to the intent action.
 */
package au.gov.melmerix.authenticator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import au.gov.melmerix.authenticator.Helper;
import au.gov.melmerix.authenticator.R;
import au.gov.melmerix.authenticator.activity.parent.AuthenticatorActionBarActivity;
import au.gov.melmerix.authenticator.lock.LockHandler;

import com.bratania.android.lockpattern.LockPatternActivity;
import com.misaren.pinview.LockPinActivity;

import java.util.Date;

/**
 * Prompts for the app lock PIN or pattern and, on success, either returns to the caller
 * or forwards to the TokenGeneratorActivity.
 */
public class LoginActivity extends AuthenticatorActionBarActivity {

    public static final String CLASSNAME = LoginActivity.class.getName();
    /**
     * Keys carry the full class name as a prefix, for example
     * "au.gov.melmerix.authenticator.activity.LoginActivity.success_action", which keeps them
     * apart from other extras.
     */
    public static final String EXTRA_SUCCESS_ACTION = CLASSNAME + ".success_action";
    public static final String EXTRA_DISALLOW_FAILURE = CLASSNAME + ".disallow_failure";

    public static final String ACTION_LOGIN_SCREEN = CLASSNAME + ".login_screen_action";
    public static final String ACTION_CREDCHECK_SERVICE = CLASSNAME + ".credcheck_service_action";

    /**
     * onActivityResult ignores these request codes and treats the PIN and pattern results the same
     * way.
     */
    private static final int REQ_COMPARE_PATTERN = 1;
    private static final int REQ_COMPARE_PIN = 2;

    /**
     * Read from the intent in showLoginPrompt, which must run before loginSuccessful. A null
     * action becomes empty so that equals needs no null check.
     */
    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        showLoginPrompt();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        System.out.println(CLASSNAME + " is resuming");
    }

    public void showLoginPrompt() {
        this.action = this.getIntent().getAction();
        if (action == null) {
            action = "";
        }

        Intent intent;
        int requestCode;
        if (LockHandler.getLockType() == LockHandler.LockType.PIN) {
            intent = new Intent(LockPinActivity.ACTION_CHECK_PIN, null, LoginActivity.this, LockPinActivity.class);
            // The stored PIN is handed to the checker, which compares it against what the user
            // enters.
            intent.putExtra(LockPinActivity.EXTRA_PIN, LockHandler.getLockValue());
            requestCode = REQ_COMPARE_PIN;
        } else if (LockHandler.getLockType() == LockHandler.LockType.PATTERN) {
            intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, LoginActivity.this, LockPatternActivity.class);
            // The pattern is passed as a char array, the form the pattern checker's extra takes.
            intent.putExtra(LockPatternActivity.EXTRA_PATTERN, LockHandler.getLockValue().toCharArray());
            requestCode = REQ_COMPARE_PATTERN;
        } else {
            // With no lock there is nothing to check.
            loginSuccessful();
            return;
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Code 2 from a checker reopens the prompt. Any other unexpected code leaves this screen
        // open with an error message.
        if (resultCode == RESULT_OK) {
            this.loginSuccessful();
        } else if (resultCode == RESULT_CANCELED) {
            finish();
        } else if (resultCode == 2) {
            showLoginPrompt();
        } else {
            System.err.println("Something broke in the login activity. Didn't get any expected resultCode back: " + resultCode);
            ((TextView) this.findViewById(R.id.loginMessage)).setText("An unexpected error has occurred.");
        }
    }

    public void loginSuccessful() {
        // record the last accessed time
        LockHandler.setLockoutDate(new Date());

        // Only the credential-check action returns a result to the caller. Any other action,
        // including the empty one, opens the token generator.
        if (this.action.equals(ACTION_CREDCHECK_SERVICE)) {
            returnToCaller();
        } else {
            forwardToTokenGeneratorActivity();
        }
    }

    public void returnToCaller() {
        Intent intent = new Intent();
        // -1 marks a missing extra. A caller that passes 3 gets 3 back in the result, and negative
        // values are not echoed.
        int successAction = getIntent().getIntExtra(EXTRA_SUCCESS_ACTION, -1);
        if (successAction >= 0) {
            intent.putExtra(EXTRA_SUCCESS_ACTION, successAction);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    public void forwardToTokenGeneratorActivity() {
        Helper.navigateToActivity(this, TokenGeneratorActivity.class);
        finish();
    }

    /**
     * Finishes with the given result code and an empty data intent.
     */
    public void loginUnsuccessful(int resultCode) {
        Intent intent = new Intent();
        setResult(resultCode, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean returnValue;
        if (item.getItemId() == R.id.action_settings) {
            // The settings item resets the stored preferences rather than opening a settings
            // screen.
            Helper.resetPreferences();
            returnValue = true;
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    @Override
    public void onBackPressed() {
        // Finishes without calling setResult, so a caller waiting for a result receives
        // RESULT_CANCELED.
        finish();
    }
}
