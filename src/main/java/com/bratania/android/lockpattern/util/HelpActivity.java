/*
 * Shows a help screen whose version line, body text and action bar title come from the launching
 * intent, plus an optional asset HTML page in a WebView whose script can call back through a
 * bridge object. The user leaves by Up, which returns HELP_FINISHED, or by unlinking, which
 * returns UNLINK_ACCOUNT with a true flag. While the screen is open, an inactivity countdown is
 * restarted on create, resume and touch. When it finishes, it opens the PIN or pattern lock
 * screen, or sets lockRequired if paused so that onResume opens it. skipLock keeps the resume
 * right after creation, or after a lock screen returns, from locking again at once.
 */
package com.bratania.android.lockpattern.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import au.gov.melmerix.authenticator.lock.LockHandler;

import com.bratania.android.lockpattern.LockPatternActivity;
import com.bratania.android.lockpattern.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class HelpActivity extends ActionBarActivity {

    /**
     * Public static, non-final values that callers use as intent extra keys and result codes.
     */
    public static String HELP_TEXT = "HELP_TEXT";
    public static String HEADING = "HEADING";
    public static int UNLINK_ACCOUNT = 9999;
    public static String UNLINK_ACCOUNT_FLAG = "unlink_account_flag";
    public static String HELP_RESOURCE_URL = "help_resource_url";
    public static String NO_MORE_LOCKING = "no_more_locking";
    public static String BOOL_HELP_FINISHED = "help_finished";
    public static int HELP_FINISHED = 99999;

    /**
     * Taken from the NO_MORE_LOCKING extra; when true, no countdown runs and no lock screen is
     * launched.
     */
    private Boolean noMoreLocks = false;
    /**
     * Re-read from preferences on create, resume and touch, and passed to the countdown as
     * milliseconds; 0 means no countdown, and on resume it can mean an immediate lock instead.
     */
    private int lockTimeout = 0;
    /**
     * True for the next onResume after onCreate or a lock screen result, so that resume does not
     * lock again.
     */
    private Boolean skipLock = false;
    private CountDownLocker locker;
    /**
     * Assigned near the end of onCreate; the click handlers and lock launcher that use it only run
     * after that.
     */
    private HelpActivity me;
    /**
     * Lets the countdown defer the lock while the activity is not in the foreground.
     */
    private boolean paused = false;
    /**
     * Set when the countdown ends while paused; consumed and cleared by the next onResume.
     */
    private boolean lockRequired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prevent screen capture
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_help_p);

        // Enable the Up button
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        TextView txtVersion = (TextView) findViewById(R.id.versionNumber);
        txtVersion.setText(Html.fromHtml(getBuildDateAndVersion()));

        TextView txtHelp = (TextView) findViewById(R.id.help_content);
        txtHelp.setText(getIntent().getCharSequenceExtra(HELP_TEXT));

        ab.setTitle(getIntent().getStringExtra(HEADING));

        // set ActionBar color to bluish
        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_blue_line));
        ab.setElevation(0);

        Button bttn = (Button) findViewById(R.id.unlinkButton_p);

        ab.setHomeAsUpIndicator(R.drawable.ic_back_button3);

        if (bttn != null) {
            bttn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(UNLINK_ACCOUNT_FLAG, true);
                    // Same result as confirming the unlink dialog, so the caller handles both
                    // paths alike.
                    me.setResult(UNLINK_ACCOUNT, returnIntent);
                    me.finish();
                }
            });
        }

        // Resource id of a string holding an asset file name; an empty string means no web help is
        // shown.
        int helpUrlResourceId = getIntent().getIntExtra(HELP_RESOURCE_URL,0);

        String strHelpUrl = getResources().getString(helpUrlResourceId);
        WebView webView;
        if (!strHelpUrl.equals("")) {
            webView = (WebView) findViewById(R.id.id_help_webview);
            String strHtml;

            // The asset text comes back with any @@version@@ line replaced by the version HTML.
            strHtml = this.getHtmlFromFile(strHelpUrl);

            webView.getSettings().setJavaScriptEnabled(true);

            // Page script can call Authenticator.unlinkAccount(), which opens the unlink
            // confirmation dialog.
            webView.addJavascriptInterface(new javaScriptInterfaceObject(), "Authenticator");
            webView.loadData(strHtml, "text/html", "UTF-8");
        }

        me = this;

        // if there is a lock then we're going to need to display it after
        // the timeout, then instantiate the countdown timer
        noMoreLocks = getIntent().getBooleanExtra(NO_MORE_LOCKING, false);

        lockTimeout = PatternLockHelper.getPreferenceKeyLockTimeout(this);

        // A positive timeout starts the inactivity countdown unless locking is turned off for this
        // screen.
        if (!noMoreLocks && lockTimeout > 0) {

            // The 9000 ms tick interval has no effect, because onTick is empty; only onFinish
            // acts.
            locker = new CountDownLocker(lockTimeout, 9000);

            // start the counter
            locker.start();
        }

        // Stops the onResume that follows creation from applying the zero-timeout immediate lock.
        skipLock = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;

        if (!noMoreLocks) {

            lockTimeout = PatternLockHelper.getPreferenceKeyLockTimeout(this);

            // An immediate lock needs all of: a stored lock, a zero timeout and a resume not
            // marked to skip. Otherwise a countdown that expired while paused forces the lock now.
            if (!skipLock && PatternLockHelper.lockExists(this)
                    && lockTimeout == 0) {
                startPatternLockActivity(true);
            } else if (lockRequired) {
                startPatternLockActivity(true);
            }
        }

        // reset this flag just in case
        skipLock = false;
        // Both flags are one-shot and are cleared whether or not a lock was launched.
        lockRequired = false;

        if (!noMoreLocks && lockTimeout > 0) {

            // cancel any locker first
            if (locker != null) {
                locker.cancel();
            }

            locker = new CountDownLocker(lockTimeout, 9000);

            // start the counter
            locker.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        paused = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bReturn = true;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Intent returnIntent = new Intent();
                returnIntent.putExtra(BOOL_HELP_FINISHED, true);
                // Up returns HELP_FINISHED with a true flag instead of navigating to a parent
                // activity.
                me.setResult(HELP_FINISHED, returnIntent);
                finish();

                break;

            default:
                bReturn = super.onOptionsItemSelected(item);
        }
        return bReturn;
    }

    /**
     * Builds an HTML fragment, for example "<br><b>Version: </b>1.0.99<br><b>Build: </b>
     * 40239<br><br>". If formatting throws, it returns whatever was built so far.
     */
    private String getBuildDateAndVersion() {
        String outString = "";
        try {
            outString = String.format("<br><b>Version: </b>%1$s",
                    "1.0.99");
            outString += String.format("<br><b>Build: </b> %1$s",
                    Integer.valueOf(40239));

            outString += "<br><br>";

        }


        // In case of an error - returns empty string - shouldn't matter at all
        catch (Exception ex) {
        }
        return outString;
    }

    private class javaScriptInterfaceObject {
        @JavascriptInterface
        public void unlinkAccount() {

            showAlertDialogBeforeUnlink();
        }
    }

    /**
     * The second setTitle("") overrides the first, so the dialog has no title. Cancel only
     * dismisses, while Unlink returns UNLINK_ACCOUNT. Because the dialog is not cancelable, the
     * user must press a button.
     */
    private void showAlertDialogBeforeUnlink(){

        AlertDialog.Builder abd ;
        abd = new AlertDialog.Builder(me);

        DialogInterface.OnClickListener oButtonListener =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which)
                    {
                        if(which == DialogInterface.BUTTON_NEGATIVE){
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra(UNLINK_ACCOUNT_FLAG, true);
                            me.setResult(UNLINK_ACCOUNT, returnIntent);
                            me.finish();
                        }
                    }
                };
        abd.setTitle(R.string.action_unlink_account_p)
                .setCancelable(false)
                .setMessage(R.string.unlink_account_prompt2)
                .setTitle("")
                .setNegativeButton("Unlink", oButtonListener)
                .setPositiveButton("Cancel", oButtonListener);
        AlertDialog dlg = abd.create();
        dlg.show();
        // Runs after show(), once the dialog's buttons exist.
        PatternLockHelper.setDialogButtonTextColours(dlg,this);
    }

    /**
     * For lock type "PIN", it launches the activity class and IntentParameters passed in the
     * launching intent's extras. The parameters supply the extra key names, with back disabled,
     * go-home and increment set to true, the PIN value, and remove set to false. Any other type
     * launches pattern comparison against the stored pattern. incrementLock is only used on the
     * pattern path.
     */
    private void startPatternLockActivity(Boolean incrementLock) {

        Intent intentActivity;

        String lockType = PatternLockHelper.getLockType(me);

        if (lockType.equals("PIN")) {

            Class classPinActivity = (Class) getIntent().getSerializableExtra("PinActivity");

            // get the parameters
            IntentParameters pinParams = (IntentParameters) getIntent().getSerializableExtra("PinParameters");

            // Go to the pin activity
            intentActivity = new Intent(pinParams.getActionName(), null, me, classPinActivity);

            // Disable the back button behaviour
            intentActivity.putExtra(pinParams.getDisableBack(), true);

            intentActivity.putExtra(pinParams.getGoBackHome(), true);

            intentActivity.putExtra(pinParams.getIncrementAttempts(), true);

            String pincode = pinParams.getPin();

            intentActivity.putExtra(pinParams.getPinValue(), pincode);

            intentActivity.putExtra(pinParams.getRemovePin(), false);

        } else {
            // Compare against the stored pattern
            intentActivity = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, me,
                    LockPatternActivity.class);

            // The stored lock value string is sent as a char array for the pattern activity to
            // compare against.
            intentActivity.putExtra(LockPatternActivity.EXTRA_PATTERN,
                    PatternLockHelper.readLockValue("preference_key_lock_value", me).toCharArray());

            intentActivity.putExtra(LockPatternActivity.DISABLE_BACK_BEHAVIOUR, true);

            intentActivity.putExtra(LockPatternActivity.EXTRA_INCORRECT_ENTRY_SHOULD_INCREMENT_BOOL,
                    incrementLock);
        }

        // Whatever the lock screen returns, onActivityResult sets skipLock.
        startActivityForResult(intentActivity, LockHandler.REQUEST_CODE_LAUNCH_LOCK_SCREEN);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Every result sets skipLock, whatever its request or result code, so the onResume that
        // follows does not lock again.
        skipLock = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Each touch that no view consumed restarts the full countdown, so only inactivity leads
        // to a lock.
        if (locker != null) {

            locker.cancel();
        }

        lockTimeout = PatternLockHelper.getPreferenceKeyLockTimeout(this);
        if (!noMoreLocks && lockTimeout > 0) {
            locker = new CountDownLocker(lockTimeout, 9000);

            // start the counter
            locker.start();
        }

        return super.onTouchEvent(event);
    }

    private String getHtmlFromFile(String fileName) {

        String mLine = "";
        BufferedReader reader = null;
        String strReturn = "";
        try {
            reader = new BufferedReader(
                    new InputStreamReader(getAssets().open(fileName), "UTF-8"));

            // do reading, usually loop until end of file reading
            mLine = reader.readLine();
            while (mLine != null) {

                // Check for version and build date place holder and replace
                // with correct value
                if (mLine.trim().equals("@@version@@")) {
                    mLine = this.getBuildDateAndVersion();
                }

                // Line breaks are dropped, which matters only inside whitespace-sensitive HTML
                // such as pre.
                strReturn += mLine;
                mLine = reader.readLine();
            }

        } catch (Exception ex) {
            AppLogger.d("Help File", ex.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }

            }
        }

        return strReturn;
    }

    /**
     * Inactivity timer whose finish either locks at once or, if paused, leaves the lock to
     * onResume.
     */
    private class CountDownLocker extends CountDownTimer {

        public CountDownLocker(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            if (paused) {
                lockRequired=true;
            } else {
                // Requests that wrong entries count toward the attempt limit on the pattern path.
                HelpActivity.this.startPatternLockActivity(true);
            }
        }
    }

}
