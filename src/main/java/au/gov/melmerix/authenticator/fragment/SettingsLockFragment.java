/*
 * Manages the app-lock settings: lock type, Change and Remove buttons, and the timeout. Every lock
 * change goes through processLockTypeSelected. It picks a LockHandler subclass from the current
 * and requested types, stores it in both the field and the static LockHandler.lockHandler, and
 * starts its flow with this fragment. The flow's result comes back through onActivityResult, which
 * hands it to the stored handler, marks the host activity to skip its lock, and redraws the
 * summaries and enabled states.
 */
package au.gov.melmerix.authenticator.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import au.gov.melmerix.authenticator.Helper;
import au.gov.melmerix.authenticator.R;
import au.gov.melmerix.authenticator.activity.SettingsActivity;
import au.gov.melmerix.authenticator.activity.parent.AuthenticatorPreferenceActivity;
import au.gov.melmerix.authenticator.lock.LockHandler;
import au.gov.melmerix.authenticator.lock.PatternCreateLockHandler;
import au.gov.melmerix.authenticator.lock.PatternDeleteLockHandler;
import au.gov.melmerix.authenticator.lock.PinCreateLockHandler;
import au.gov.melmerix.authenticator.lock.PinDeleteLockHandler;
import au.gov.melmerix.authenticator.lock.UpdateLockHandler;

import com.bratania.android.lockpattern.util.AppLogger;
import com.bratania.android.lockpattern.util.PatternLockHelper;

public class SettingsLockFragment extends PreferenceFragment {

    private LockHandler lockHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs_lock);

        setupButtonListeners();

        setupPreferenceChangeListeners();

        updatePreferenceSummaries();
    }

    private void setupButtonListeners()
    {
        Preference change_button = findPreference("change_button");
        change_button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference arg0) {
                // Change passes the current type. With a lock in place this reaches
                // UpdateLockHandler for the same type; for example, PIN gives an update with PIN.
                // With no lock it does nothing, and the button is disabled in that state.
                processLockTypeSelected(LockHandler.getLockType());
                return true;
            }
        });
        
        Preference remove_button = findPreference("remove_button");
        remove_button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference arg0) {
                // Remove requests NONE, which starts the delete handler for the current lock type.
                processLockTypeSelected(LockHandler.LockType.NONE);
                return true;
            }
        });        
    }
    
    private void setupPreferenceChangeListeners()
    {
        final Activity activity = getActivity();
        
        Preference preference_key_lock_type = findPreference("preference_key_lock_type");
        preference_key_lock_type.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object value) {
                // The selected list value is mapped through findByDisplayName. Choosing the
                // current type starts nothing.
                LockHandler.LockType selectedLockType = LockHandler.LockType.findByDisplayName(value.toString());

                if(LockHandler.getLockType() == selectedLockType)
                {
                    //No change to lock type
                }
                else
                {
                    processLockTypeSelected(selectedLockType);
                }
                // Returning false stops the list from saving the value itself. The lock type
                // changes only through the handler flow, and the summary is refreshed afterwards
                // in updatePreferenceSummaries.
                return false;
            }
        });
        
        Preference lockout_preference = findPreference("preference_key_lock_timeout");
        lockout_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object value) {
            	// The value must parse as an int, or parseInt throws. The timeout is stored in
            	// both LockHandler and PatternLockHelper before the countdown is reset, and the
            	// cast requires the host to be an AuthenticatorPreferenceActivity.
            	int intVal = Integer.parseInt(value.toString());
                preference.setSummary(LockHandler.getTimeoutDisplay(intVal));
                LockHandler.setTimeout(intVal);
                PatternLockHelper.setPreferenceKeyLockTimeout(activity, intVal);
                ((AuthenticatorPreferenceActivity)activity).resetCountDownLocker();
                return true;
            }
        });
        
    }    
    
    /**
     * Called from onCreate and after every activity result, so the buttons always reflect the
     * stored lock type.
     */
    public void updatePreferenceSummaries() {

        findPreference("preference_key_lock_type").setSummary(LockHandler.getLockType().toString());

        Preference changeButtonPref = findPreference("change_button");
        Preference removeButtonPref = findPreference("remove_button");
        Preference timeoutButtonPref = findPreference("preference_key_lock_timeout");
        // With a lock set, all three controls are enabled and the stored timeout is copied into
        // PatternLockHelper.
        if (LockHandler.getLockType() != LockHandler.LockType.NONE) {
            timeoutButtonPref.setSummary(LockHandler.getTimeoutDisplay());
            PatternLockHelper.setPreferenceKeyLockTimeout(getActivity(), LockHandler.getTimeout());
            changeButtonPref.setEnabled(true);
            removeButtonPref.setEnabled(true);
            timeoutButtonPref.setEnabled(true);
            changeButtonPref.setTitle("Change");
            removeButtonPref.setTitle("Remove");
        } else {
            // With no lock, the controls are disabled, the timeout is set to 0, and the stored
            // attempt counters and locked-device time are blanked.
            changeButtonPref.setEnabled(false);
            removeButtonPref.setEnabled(false);            
            timeoutButtonPref.setEnabled(false);
            changeButtonPref.setTitle("Change");
            removeButtonPref.setTitle("Remove");
            LockHandler.setTimeout(0);
            Helper.setPreference("preference_key_lock_attempts", "");
            Helper.setPreference("preference_key_lock_incorrect_attempts", "");
            Helper.setPreference("locked_device_time", "");

        }

    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {        
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.d("trent", "onActivityResult: requestCode="+requestCode+", resultCode="+resultCode);

        // Cancelled results are not passed to any handler, but the skip flag and the summary
        // refresh below still run.
        if (resultCode == Activity.RESULT_CANCELED) {
        	AppLogger.d("trent", "Activity cancelled, not handling activity result in lock handler" );
        } 
        else if(lockHandler!=null){
        	lockHandler.handleOnActivityResult(requestCode, resultCode, data);
        } else if(LockHandler.lockHandler!=null){
        	LockHandler.lockHandler.handleOnActivityResult(requestCode, resultCode, data);
        	LockHandler.lockHandler = null;
        }
    	
        ((SettingsActivity)getActivity()).skipLock = true;

        updatePreferenceSummaries();
    }

    /**
     * Current NONE with PIN or PATTERN starts the matching create handler; NONE with NONE does
     * nothing. A current PIN or PATTERN with NONE starts the matching delete handler. A current
     * lock with any other requested type starts UpdateLockHandler with that type.
     */
    private void processLockTypeSelected(LockHandler.LockType selectedLockType)
    {
        if(LockHandler.getLockType() == LockHandler.LockType.NONE)
        {
            if( selectedLockType == LockHandler.LockType.PIN)
            {
            	AppLogger.d("trent", "Create pin");
            	lockHandler = new PinCreateLockHandler();
            	LockHandler.lockHandler = lockHandler;
            	lockHandler.beginPinHandlingForFragment(SettingsLockFragment.this);
            }
            else if( selectedLockType == LockHandler.LockType.PATTERN)
            {
            	AppLogger.d("trent", "Create pattern");
            	lockHandler = new PatternCreateLockHandler();
            	LockHandler.lockHandler = lockHandler;
            	lockHandler.beginPinHandlingForFragment(SettingsLockFragment.this);
            }          
        }
        else
        {
            if(selectedLockType ==  LockHandler.LockType.NONE)
            {
                if(LockHandler.getLockType() == LockHandler.LockType.PIN)
                {
                	AppLogger.d("trent", "Delete pin");
                	lockHandler = new PinDeleteLockHandler();
                	LockHandler.lockHandler = lockHandler;
                	lockHandler.beginPinHandlingForFragment(SettingsLockFragment.this);
                }
                else if(LockHandler.getLockType() == LockHandler.LockType.PATTERN)
                {
                	AppLogger.d("trent", "Delete pattern");
                	lockHandler = new PatternDeleteLockHandler();
                	LockHandler.lockHandler = lockHandler;
                	lockHandler.beginPinHandlingForFragment(SettingsLockFragment.this);
                }
            }
            else
            {
            	AppLogger.d("trent", "Updating "+selectedLockType.toString());
            	// The cast is needed because the overload that takes the selected type belongs to
            	// UpdateLockHandler, not to LockHandler.
            	lockHandler = new UpdateLockHandler();
            	LockHandler.lockHandler = lockHandler;
            	((UpdateLockHandler)lockHandler).beginPinHandlingForFragment(SettingsLockFragment.this, selectedLockType);
            }
        }                 
    }       
}
