/*
 * Runs the main settings screen. It shows the app-lock status and the last sync time as preference
 * summaries and refreshes them in onResume, because other screens can change them.
 * onPreferenceTreeClick sends each tap to the lock settings, a time sync, About, Terms, account
 * unlinking or Help. A sync builds a SyncNowController with an HTTP client chosen by environment
 * type and attaches this fragment as its Presenter: onStarted shows a cancelable progress dialog,
 * onDone dismisses it, reports the result through Helper and refreshes the date, and onPause
 * detaches the controller. Help and About open for a result, so that on return the host
 * SettingsActivity is told to skip its lock.
 */
package au.gov.melmerix.authenticator.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import au.gov.melmerix.authenticator.Authenticator;
import au.gov.melmerix.authenticator.Helper;
import au.gov.melmerix.authenticator.R;
import au.gov.melmerix.authenticator.activity.FileViewerActivity;
import au.gov.melmerix.authenticator.activity.HelpActivity;
import au.gov.melmerix.authenticator.activity.MenuHelpActivity;
import au.gov.melmerix.authenticator.activity.SettingsActivity;
import au.gov.melmerix.authenticator.activity.SettingsLockActivity;
import au.gov.melmerix.authenticator.environment.Environment;
import au.gov.melmerix.authenticator.lock.LockHandler;

import com.google.android.apps.authenticator.testability.DependencyInjector;
import com.google.android.apps.authenticator.timesync.NetworkTimeProvider;
import com.google.android.apps.authenticator.timesync.SyncNowController;
import com.bratania.android.lockpattern.util.PatternLockHelper;

import org.apache.http.client.HttpClient;

public class SettingsFragment extends PreferenceFragment implements SyncNowController.Presenter {

	/**
	 * Always set to this fragment in doSyncNow. The same reference is later used to attach, abort
	 * and detach the controller.
	 */
	private SettingsFragment mPresenter;
	private SyncNowController mController;
	/**
	 * Captured when a sync starts and reused by the progress dialog and by onDone, which run later
	 * as controller callbacks.
	 */
	private Activity mActivity;
    private String SyncErrorMsg = "";
    private ProgressDialog mProgressDialog;
    /**
     * One request code is shared by Help and About; onActivityResult checks only this code.
     */
    private final int HELP_ACTIVITY_CODE = 9099;

    public SettingsFragment() { }

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		showPreferences();

	}

	/**
	 * The App lock status and the last sync can change on other screens meanwhile.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateAppLockStatus();
		updateSyncDate();
	}

	private void showPreferences() {

		addPreferencesFromResource(R.xml.prefs);
		updateAppLockStatus();
		updateSyncDate();

	}

	private void updateAppLockStatus() {

		// The lock preference key comes from resources and must exist in prefs.xml, because the
		// result is used without a null check.
		Preference applockButton = findPreference(getString(R.string.action_lock));
		applockButton.setSummary(getAppLockStatus());

	}

	private void updateSyncDate() {

		Preference syncNowButton = findPreference(getString(R.string.action_sync_now));
		// The stored string is shown as-is after "Last Synced:", whatever format Helper saved it
		// in.
		String syncDateTime = Helper.getPreference("last_sync_date_time");
		String summary = getString(R.string.Sync_summary) + String.format("\nLast Synced: %1$s", syncDateTime);
		syncNowButton.setSummary(summary);		
		
	}

	/**
	 * Each five-character code has a single "1" at the position of one recognised key, matching
	 * the order in which the comparison string below is built.
	 */
	private final String action_lock = "10000";
    private final String action_sync_now = "01000";
    private final String action_about = "00100";
    private final String action_terms_and_conditions = "00010";
    private final String action_unlink_account = "00001";
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// The comparison string is one flag per key, in order. For example, tapping the sync
		// preference gives "0"+"1"+"0"+"0"+"0" = "01000", which selects the sync case. Any other
		// key gives "00000" and reaches the default branch.
		String compare = "";
		
		compare += (preference.getKey().equals(getString(R.string.action_lock))? "1" : "0");
		compare += (preference.getKey().equals(getString(R.string.action_sync_now))? "1" : "0");
		compare += (preference.getKey().equals(getString(R.string.action_about))? "1" : "0");
		compare += (preference.getKey().equals(getString(R.string.action_terms_and_conditions))? "1" : "0");
		compare += (preference.getKey().equals(getString(R.string.action_unlink_account))? "1" : "0");

		switch (compare) {
		  case action_lock:
            Helper.navigateToActivity(getActivity(), SettingsLockActivity.class);
		    return true;
		  case action_sync_now:
            return doSyncNow();
		  // About breaks out instead of returning, so it still reaches the superclass call below.
		  case action_about:
            showAbout();
		    break;
		  case action_terms_and_conditions:
            return showFileViewer(getString(R.string.action_terms_and_conditions), getString(R.string.action_terms_and_conditions_screen_text), false);
		  case action_unlink_account:
            return unlinkAccount();
		  default:
			  // Help is recognised by this literal key, not by a resource string.
			  if(preference.getKey().equals("Help_Help")){
				  showAppHelp();
			  }
		    break;
		}

		// Reached for About, Help and any unrecognised preference.
		return super.onPreferenceTreeClick(preferenceScreen, preference);		
	}

	/**
	 * Returns true only when a sync controller was started. When the device is offline, Helper
	 * reports a connectivity error and no request is made.
	 */
	private boolean doSyncNow() {
		boolean result = false;
		mActivity = getActivity();
        boolean netWorkConnectionOff = Helper.netWorkConnectionOff(mActivity);
        if(netWorkConnectionOff)
        {
            Helper.handleTimeSyncCompleted(mActivity, SyncNowController.Result.ERROR_CONNECTIVITY_ISSUE, "");
            result = false;
        }else {

            HttpClient httpClient;
            // Test and Development builds use Authenticator.SSLHttpClient(). Production and
            // Preprod use the client from DependencyInjector.
            if (Environment.sharedInstance().getEnvironmentType() == Environment.EnvironmentType.Test ||
                    Environment.sharedInstance().getEnvironmentType() == Environment.EnvironmentType.Development) {
                httpClient = Authenticator.SSLHttpClient();
            } else {
                httpClient = DependencyInjector.getHttpClient();
            }

            mPresenter = this;
            // A new controller is built on every tap and replaces the previous reference.
            // Attaching this fragment lets the controller call back through onStarted and onDone.
            mController = new SyncNowController(DependencyInjector.getTotpClock(),
                    new NetworkTimeProvider(httpClient));
            mController.attach(mPresenter);
            result = true;
        }
		return result;
	}
	
	/**
	 * Returns false if launching the viewer throws; the exception is dropped. CLEAR_TOP reuses an
	 * existing viewer in the task by closing the activities above it.
	 */
	private boolean showFileViewer(String title, String filename, boolean showVersionInfo) {
		boolean result = false;
		
		try {
            Intent intent = new Intent(getActivity(), FileViewerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("Title", title);
            intent.putExtra("FileName", filename);
            intent.putExtra("ShowVersionInfo", showVersionInfo);
            startActivity(intent);
            result = true;
		} catch (Exception e) {
		}		
        
		return result;
	}

	/**
	 * Always returns false, because the dialog is asynchronous. Unlinking happens only when the
	 * negative button, labelled "Unlink", is pressed. The positive "Cancel" button has no case in
	 * the switch, so it only closes the dialog.
	 */
	private boolean unlinkAccount() {
		boolean result = false;
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){	
	            case DialogInterface.BUTTON_NEGATIVE:
	            	doUnlinkAccount();
	                break;
	            }
	        }
	    };
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setMessage(getString(R.string.unlink_account_prompt))
	    .setPositiveButton("Cancel", dialogClickListener).setNegativeButton("Unlink", dialogClickListener);
	    AlertDialog dialog = builder.create();

	    dialog.show();	
	    // Colours are applied after show(), because an AlertDialog's buttons exist only once it
	    // has been shown.
	    PatternLockHelper.setDialogButtonTextColours(dialog, getActivity()); 
		
		return result;
	}

	private boolean doUnlinkAccount() {
		boolean result = false;
		
		result = LockHandler.unLinkAccount(getActivity());
		
		return result;
	}

	/**
	 * Every lock type other than NONE is reported as "Enabled".
	 */
	private String getAppLockStatus() {
		String result = "";
		LockHandler.LockType lockType = LockHandler.getLockType();

		if(lockType.equals(LockHandler.LockType.NONE)){
        	result = "Disabled";
        } else {
        	result = "Enabled";
        }		
		
		return result;
	}

	@Override
	public void onStarted() {
        showProgressDialog();
	}

	@Override
	public void onDone(SyncNowController.Result result, String errMsg) {
        dismissProgressDialog();
        if (Helper.handleTimeSyncCompleted(mActivity, result, errMsg)) {
            updateSyncDate();
        }

	}

    private void showProgressDialog() {

        if (mProgressDialog != null) {
            mProgressDialog = null;
        }

        // The dialog is indeterminate and cancelable. Cancelling it aborts the current controller
        // for this presenter, and it is shown on the activity captured in doSyncNow.
        mProgressDialog =
                ProgressDialog.show(
                        mActivity,
                        getString(R.string.action_sync_now),
                        "Sync in progress...",
                        true,
                        true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mController.abort(mPresenter);
                            }
                        });

    }

    @Override
    public void onPause() {
        super.onPause();
        // The controller exists only after the first sync tap, hence the null check.
        if (mController != null) {
            mController.detach(mPresenter);
        }
    }

    private void dismissProgressDialog() {
        // Guarded because no dialog exists if onStarted was never called.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private void showAppHelp() {

        Intent intentHelp = new Intent(getActivity(), MenuHelpActivity.class);
        intentHelp.putExtra(HelpActivity.HELP_TEXT, getText(R.string.settings_help));
        intentHelp.putExtra(HelpActivity.HEADING, getText(R.string.title_activity_help));
        // Passes the resource id as an int, not the resolved string.
        intentHelp.putExtra(HelpActivity.HELP_RESOURCE_URL, R.string.menu_help_file);
        intentHelp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intentHelp, HELP_ACTIVITY_CODE);
    }

    private void showAbout() {

        Intent intentHelp = new Intent(getActivity(), MenuHelpActivity.class);
        intentHelp.putExtra(HelpActivity.HEADING, getText(R.string.action_about));
        intentHelp.putExtra(HelpActivity.HELP_RESOURCE_URL, R.string.about_html);
        intentHelp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intentHelp, HELP_ACTIVITY_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from Help or About, whatever its result code, tells the host activity to skip
        // its lock. The cast requires the host to be a SettingsActivity.
        if( HELP_ACTIVITY_CODE == requestCode )
        {
            ((SettingsActivity)getActivity()).setSkipLock(true, false);
        }
    }
}
