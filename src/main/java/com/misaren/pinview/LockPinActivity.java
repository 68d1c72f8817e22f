/*
 * Shows a four-digit PIN keypad. It either checks an entered PIN against one passed in the
 * launching intent or, for create and change, takes a new PIN twice and returns it. Each key press
 * goes through pinButtonHandler, and the fourth digit starts a 50 ms ProcessTimer whose finish
 * runs processWithSmallDelay, which validates, confirms or compares the entry and finishes with a
 * result. Wrong entries update LockHandler's static attempt counters and stored preferences, which
 * drive the remaining-attempts warning and the one-hour lockout. A CountDownLocker, restarted on
 * every press and touch, relaunches the lock screen over this one when the lock timeout runs out.
 */
package com.misaren.pinview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import au.gov.melmerix.authenticator.App;
import au.gov.melmerix.authenticator.Constants;
import au.gov.melmerix.authenticator.Helper;
import au.gov.melmerix.authenticator.R;
import au.gov.melmerix.authenticator.activity.HelpActivity;
import au.gov.melmerix.authenticator.lock.LockHandler;

import com.bratania.android.lockpattern.LockPatternActivity;
import com.bratania.android.lockpattern.util.AppLogger;
import com.bratania.android.lockpattern.util.PatternLockHelper;
import com.bratania.android.lockpattern.util.Settings;

public class LockPinActivity extends ActionBarActivity {

	public static String CLASSNAME = LockPinActivity.class.getName();
	public static String DISABLE_BACK_BEHAVIOUR = "DISABLE_BACK_BEHAVIOUR";
	/**
	 * Carries the expected PIN into a check, and carries the confirmed new PIN back out in the
	 * result of a create or change.
	 */
	public static String EXTRA_PIN = CLASSNAME + ".pin";
	public static String EXTRA_MAKE_BACK_GO_HOME_BOOLEAN = "EXTRA_MAKE_BACK_GO_HOME_BOOLEAN";
	public static String EXTRA_INCORRECT_ENTRY_SHOULD_INCREMENT_BOOL = "EXTRA_INCORRECT_ENTRY_SHOULD_INCREMENT";

	/**
	 * The action indicates to {@link LockPinActivity} that a new PIN is
	 * created. The PIN must be confirmed.
	 * <p>
	 * The PIN is returned via {@link #EXTRA_PIN} along with
	 * {@link android.app.Activity#RESULT_OK}.
	 * </p>
	 */
	public static String ACTION_CREATE_PIN = CLASSNAME + ".action_create_pin";

	/**
	 * The action indicates to {@link LockPinActivity} that the PIN must be
	 * checked.
	 * <p>
	 * On success the result is {@link android.app.Activity#RESULT_OK}.
	 * </p>
	 * <p>
	 * You must also supply the PIN value via extra {@link #EXTRA_PIN}.
	 * </p>
	 */
	public static String ACTION_CHECK_PIN = CLASSNAME + ".action_check_pin";

	/**
	 * The action indicates to {@link LockPinActivity} that a new PIN replaces
	 * the old one. The new PIN must be confirmed.
	 * <p>
	 * The PIN is returned via {@link #EXTRA_PIN} along with
	 * {@link android.app.Activity#RESULT_OK}.
	 * </p>
	 */
	public static String ACTION_CHANGE_PIN = CLASSNAME + ".action_change_pin";
	public static String REMOVE_PIN = CLASSNAME + ".remove_pin";
	/**
	 * Marks launches made by startSelfToUnlock; finishWithStatusOK copies it into the result so
	 * onActivityResult can tell a self-unlock apart from other results.
	 */
	private static String UNLOCK_SELF = "Unlock_Self";
	
	/**
	 * Boolean extra: the current PIN is checked before it is removed.
	 */
	public static String ACTION_CHECKTO_REMOVE = CLASSNAME + ".action_check_to_remove";

	/**
	 * Boolean extra: the current PIN is checked before it is changed.
	 */
	public static String ACTION_CHECKTO_UPDATE = CLASSNAME + ".action_check_to_update";

	/**
	 * Has two roles: for a check it holds the expected PIN from EXTRA_PIN, and for create or
	 * change it holds the first accepted entry, waiting for confirmation.
	 */
	private String checkPin = "";
	/**
	 * Digits typed so far, never longer than PIN_LENGTH; reset to empty after every processed
	 * attempt and on each resume.
	 */
	private String userEntered = "";
	private String action;
	final int PIN_LENGTH = 4;
	TextView[] pinBoxArray;
	Button buttonDelete;
	Context appContext;
	/**
	 * While true, the delete button does nothing; it mirrors LockHandler.lockedFor1Hr in onCreate
	 * and onResume.
	 */
	boolean keyPadLockedFlag = false;
	private boolean disableBack = false;
	Boolean incrementOnIncorrectEntry;
	/**
	 * When true, the next onResume does not relaunch the lock screen; cleared at the end of every
	 * onResume.
	 */
	private Boolean skipLock = false;
	private int lockTimeout = 0; 
	private CountDownLocker locker = null;
	private ProcessTimer delayProcessor;
	/**
	 * Lets CountDownLocker defer a relaunch to onResume, through lockRequired, instead of starting
	 * an activity while in the background.
	 */
	private boolean paused = false;
	private boolean lockRequired = false; //set this to call lock when we resume
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// FLAG_SECURE keeps the PIN screen out of screenshots and the recent-apps thumbnail.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		appContext = this;
		userEntered = "";
		keyPadLockedFlag = LockHandler.lockedFor1Hr;

		action = getIntent().getAction();
		if (action.equals(LockPinActivity.ACTION_CHECK_PIN)) {
			checkPin = getIntent().getStringExtra(
					LockPinActivity.EXTRA_PIN);
		}

		setContentView(R.layout.activity_lock_pin);
		
		if (keyPadLockedFlag) {
			// false selects the "Locked For" message with the remaining time rather than the
			// first-time lock message.
			updateUIToReflectLock(false);
		}
		
		buttonDelete = (Button) findViewById(R.id.buttonDeleteBack);
		buttonDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Removing the last digit also blanks the box at the new length, e.g. "12" becomes
				// "1" and box 1 is cleared.
				if (!keyPadLockedFlag && userEntered.length() > 0) {
					userEntered = userEntered.substring(0,
							(userEntered.length() - 1));
					pinBoxArray[userEntered.length()].setText("");
				}
			}

		});

		setUIText();

		// The delete listener above uses this array, which is safe only because clicks cannot
		// arrive before onCreate returns.
		pinBoxArray = new TextView[PIN_LENGTH];

		pinBoxArray[0] = (TextView) findViewById(R.id.pinBox0);
		pinBoxArray[1] = (TextView) findViewById(R.id.pinBox1);
		pinBoxArray[2] = (TextView) findViewById(R.id.pinBox2);
		pinBoxArray[3] = (TextView) findViewById(R.id.pinBox3);

		buttonDelete = (Button) findViewById(R.id.buttonDeleteBack);

		ActionBar actionBar = getSupportActionBar();	
		
		try {
			// getExtras() can return null, so the call is wrapped, and any exception leaves back
			// behaviour enabled.
			disableBack = getIntent().getExtras()
					.getBoolean(LockPatternActivity.DISABLE_BACK_BEHAVIOUR);
		} catch(Exception e) {
		    //If getExtras returns null we get an exception 
		    disableBack = false;
		}
		
		actionBar.setDisplayHomeAsUpEnabled(!disableBack);
		actionBar.setHomeButtonEnabled(!disableBack);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_blue_line));
		actionBar.setElevation(0);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_back_button2);
		actionBar.setTitle(R.string.app_name);
		
		try {
			// An empty or non-numeric stored count makes parseInt throw, which is caught and
			// treated as zero attempts; finishWithStatusOK relies on this when it clears the
			// preference to "".
			LockHandler.incorrectUserAttempts = Integer.parseInt(Helper.getPreference("preference_key_lock_attempts"));
		} catch (NumberFormatException e) {
			LockHandler.incorrectUserAttempts = 0;
		}

		if (LockHandler.incorrectUserAttempts > 0) {
			setIncorrectAttemptsWarning();
		}
		
		//see if we need to increment on incorrect entry
		incrementOnIncorrectEntry = getIntent().getBooleanExtra(EXTRA_INCORRECT_ENTRY_SHOULD_INCREMENT_BOOL, false);
		
		// Set so that the onResume that follows creation does not at once relaunch the lock screen
		// on top of this one.
		skipLock = true;
		
		Intent i = getIntent();
		
		if(action.equals(ACTION_CREATE_PIN)) {
			actionBar.setTitle("Create PIN");
		}
		else if(action.equals(ACTION_CHANGE_PIN)) {
			actionBar.setTitle("Change PIN");
		}
		else if(i.hasExtra(ACTION_CHECKTO_REMOVE) && i.getBooleanExtra(ACTION_CHECKTO_REMOVE, false)) {
			actionBar.setTitle("Remove PIN");
		}
		else if(i.hasExtra(ACTION_CHECKTO_UPDATE) && i.getBooleanExtra(ACTION_CHECKTO_UPDATE, false)) {
			actionBar.setTitle("Change PIN");
		}
		else if(i.hasExtra(REMOVE_PIN) && i.getBooleanExtra(REMOVE_PIN, false)) {
			actionBar.setTitle("Remove PIN");
		}

		// 50 ms with a 1 ms interval gives a short pause after the fourth digit, so its box is
		// drawn before the entry is processed.
		delayProcessor = new ProcessTimer (50, 1 );
		
	}

	private void setUIText() {
		// Picks the prompt; a check started for removal or update asks for the current PIN rather
		// than an unlock PIN.
		if (action.equals(LockPinActivity.ACTION_CHECK_PIN)) {
			Intent data = getIntent();
			if (data.getBooleanExtra(ACTION_CHECKTO_REMOVE, false)
					|| data.getBooleanExtra(ACTION_CHECKTO_UPDATE, false)
					|| data.getBooleanExtra(REMOVE_PIN, false)) {
				setStatusViewText("Enter Current PIN", false);
			} else {
				setStatusViewText("Enter A PIN To Unlock", false);
			}
		} else if (action.equals(LockPinActivity.ACTION_CREATE_PIN)) {
			setStatusViewText("Enter PIN", false);
		} else if (action.equals(LockPinActivity.ACTION_CHANGE_PIN)) {
			setStatusViewText("Enter New PIN", false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    switch (id) {
	    case android.R.id.home:
	    	finish();
	    	break;
	    // The help item also sets skipLock so that returning from help does not relaunch the lock
	    // screen in onResume.
	    default: if (id == R.id.help_button) {
	    			showHelp();
	    			skipLock = true;
	    			break;
	    		}
	    	 return super.onOptionsItemSelected(item);
	    }
	    return true;
	}
	
	private void showHelp() {
		// Refreshes the lock state first so the help page matches it: locked help when locked,
		// unlock help when back is disabled, otherwise app-lock help.
		LockHandler.checkLockedFor1Hr();
		Intent intentHelp = new Intent(this, HelpActivity.class);
		if (LockHandler.lockedFor1Hr) {
			intentHelp.putExtra(HelpActivity.HELP_RESOURCE_URL, R.string.locked_help_file);
		} else if (disableBack) {
			intentHelp.putExtra(HelpActivity.HELP_RESOURCE_URL, R.string.unlock_help_file);
		} else {
			intentHelp.putExtra(HelpActivity.HELP_RESOURCE_URL, R.string.app_lock_help_file);
		}
		if (disableBack) {
			intentHelp.putExtra(HelpActivity.NO_MORE_LOCKING, true);
		}
		intentHelp.putExtra(HelpActivity.HEADING, getText(R.string.pin_help_header));
		startActivityForResult(intentHelp, HelpActivity.HELP_FINISHED);
	}
	
	public void finishWithStatusOK() {
		Intent intent = new Intent();
		// Only create and change hand back the PIN; a successful check returns RESULT_OK without
		// it.
		if (action.equals(LockPinActivity.ACTION_CREATE_PIN) || action.equals(LockPinActivity.ACTION_CHANGE_PIN)) {
			intent.putExtra(LockPinActivity.EXTRA_PIN, userEntered);
		}
		
		
		//used to know that we launched ourselves to unlock
		if (getIntent().hasExtra(UNLOCK_SELF)) {
			intent.putExtra(UNLOCK_SELF, true);
		}
		setResult(RESULT_OK, intent);
		LockHandler.incorrectUserAttempts = 0;
		
		// Clearing these three preferences resets the lock time, the total wrong-entry count and
		// the attempt count, which later read as zero.
		Helper.setPreference("locked_device_time", "");
		Helper.setPreference("preference_key_lock_incorrect_attempts", "");
		Helper.setPreference("preference_key_lock_attempts", "");
		
		finish();
	}

	public void finishWithNegativeStatus() {
		Intent intent = new Intent();
		// Result code 2 is neither RESULT_OK nor RESULT_CANCELED, so callers can tell this outcome
		// from a cancel; it is used when a check starts without an expected PIN.
		setResult(2, intent);
		finish();
	}

	private void setStatusViewText(String message, boolean error) {
		TextView statusView = (TextView) findViewById(R.id.additionalMessage);
		statusView.setText(message);
	}

	private void setStatusViewText(int id, boolean error) {
		TextView statusView = (TextView) findViewById(R.id.additionalMessage);
		statusView.setText(id);
	}

	public void pinButtonHandler(View view) {
		//This restarts our timer holding off the countdown while the user keeps pressing buttons
		if (locker != null) {
			locker.cancel();
		}
		startCountDownLocker();
		Button pressedButton = (Button) view;
		// Builds the candidate first so a fifth press is measured before being stored.
		String pinValue = userEntered + (pressedButton.getText());
		// Input is capped at four characters, so presses after the fourth are ignored until the
		// input is cleared.
		if (pinValue.length() <= PIN_LENGTH) {
			userEntered = userEntered + (pressedButton.getText());
			// Every filled box shows the same "8" whatever digit was pressed, so the PIN itself
			// never appears on screen.
			pinBoxArray[userEntered.length() - 1].setText("8");
			TextView statusMessage = (TextView) findViewById(R.id.statusMessage);
			if (userEntered.length() == PIN_LENGTH) {
				// Processing starts through the timer rather than directly; see the delay set in
				// onCreate.
				delayProcessor.start();
			}
		}	
	}
	
	/**
	 * Chooses among three outcomes: the unlink dialog once the stored total reaches the logout
	 * threshold, a remaining-attempts message while below the lock threshold, or the one-hour
	 * lockout.
	 */
	private void setIncorrectAttemptsWarning () {
		int attempts = LockHandler.incorrectUserAttempts;
		int totalAttempts = 0;
		int maxAttempts = Constants.LOCK_ATTEMPTS_BEFORE_APP_LOCKED;
		int logoutAttempts = Constants.LOCK_ATTEMPTS_BEFORE_LOGOUT;
		TextView stsMsg = (TextView) findViewById(R.id.statusMessage);
		
		try {
			totalAttempts= Integer.parseInt(Helper.getPreference("preference_key_lock_incorrect_attempts"));
		} catch (NumberFormatException e) {
			//do nothing
		}
		AppLogger.d("Alex", "Total Attempts Found " +Integer. toString(totalAttempts));
		if (totalAttempts >= logoutAttempts) {
			Helper.showMaxAttemptsAlertDialogBeforeUnlink(this);
		} else {
			if (attempts < maxAttempts) {
				setStatusViewText(getString(R.string.invalid_pin_error), true);
				// With a threshold of 5 and 2 wrong attempts this shows "You Have 3 Attempt(s)
				// Left".
				stsMsg.setText("You Have " + Integer. toString(maxAttempts-attempts) + " Attempt(s) Left");
				stsMsg.setVisibility(View.VISIBLE);
			}
			else {
				LockHandler.checkLockedFor1Hr();
				if (!LockHandler.lockedFor1Hr) {
					// The lock start time is recorded only when not already locked, so repeated
					// wrong entries do not push the unlock time later.
					Helper.setPreference("locked_device_time", Long.toString(System.currentTimeMillis()));
					AppLogger.d("Alex:Locked Time",Long.toString(System.currentTimeMillis()));
					updateUIToReflectLock(true);
				} else {
					updateUIToReflectLock(false);
				}
			}
		}
	}
	
	private void clearFields() {
		pinBoxArray[0].setText("");
		pinBoxArray[1].setText("");
		pinBoxArray[2].setText("");
		pinBoxArray[3].setText("");
	}
	
	@Override
	public void onBackPressed() {
		// When set, back sends the user to the home screen instead of finishing, so this lock
		// screen stays in the task and a locked app cannot be reached by pressing back.
		boolean backGoesHome = getIntent().getBooleanExtra(EXTRA_MAKE_BACK_GO_HOME_BOOLEAN, false);
		if(backGoesHome) {
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_help, menu);
		return true;
	}	
	
	@Override
	public void onResume() {
		super.onResume();

		LockHandler.LockType lockType = LockHandler.getLockType();
		// Relaunches the lock only when nothing asked to skip it, a lock is set, back is allowed
		// and the timeout is zero; a pending lockRequired from a timeout while paused also forces
		// it.
		if (!skipLock && lockType != LockHandler.LockType.NONE && !disableBack && LockHandler.getTimeout() == 0) {
			startSelfToUnlock();
		} else if (lockRequired) {
			startSelfToUnlock();
			lockRequired = false;
		}
		skipLock = false;
		paused = false;
		
		//clear past input
		clearFields();
		
		LockHandler.checkLockedFor1Hr();
		keyPadLockedFlag = LockHandler.lockedFor1Hr;

		if (keyPadLockedFlag) {
			updateUIToReflectLock(false);
		} else {
			findViewById(R.id.statusMessage).setVisibility(View.GONE);
			// The warning is re-shown only when not locked; in the locked branch the lock message
			// takes over the status line.
			if (LockHandler.incorrectUserAttempts > 0) {
				setIncorrectAttemptsWarning();
			}
			
			//unlocked us... update UI based on state
			if (LockHandler.unLocked) {
				setUIText();
			}
		}	
		userEntered = "";
		// Restarts the inactivity timer after the earlier one may have finished while paused.
		startCountDownLocker();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops a pending onFinish from launching the lock screen after this activity
		// is gone.
		if (locker != null) {
			locker.cancel();
		}
	}
	
	/**
	 * Rejects runs of consecutive digits: "3456" is a substring of the digit string, so it returns
	 * true, while "1357" fails the loop at '1' then '3' and returns false.
	 */
	private Boolean isPinInSequence(String userPin) {
		if ("01234567890".contains(userPin)) {
			return true;
		} else {
			for (int i = 0; i < userPin.length() - 1; i++) {
				int pinNumber1 = userPin.charAt(i);
				int pinNumber2 = userPin.charAt(i + 1);
				if (pinNumber1 + 1 != pinNumber2) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Compares every character with the first, so "7777" returns true and "7778" returns false at
	 * index 3; the caller passes only four-character input, so charAt(0) is present.
	 */
	private Boolean isPinHasSameDigits(String userPin) {
		int pinNumber1 = userPin.charAt(0);
		for (int i = 1; i < userPin.length(); i++) {
			int pinNumber2 = userPin.charAt(i);
			if (pinNumber1 == pinNumber2) {
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * true shows the generic locked message once, at the moment the lock starts; false shows how
	 * long remains, taken from LockHandler.
	 */
	private void updateUIToReflectLock(Boolean firstTime) {
		if (firstTime) {
			setStatusViewText(getString(com.bratania.android.lockpattern.R.string.locked_msg), false);
		} else {
			String msg = LockHandler.getTimeToUnlock();
			setStatusViewText("Locked For " + msg, false);
		}
		
		TextView msgText = (TextView) findViewById(R.id.statusMessage);
		msgText.setText(getString(R.string.max_attempts_reached));
		msgText.setVisibility(View.VISIBLE);
	
	}
	
	public void enableButtons(Boolean enable) {
	    TableLayout tl = (TableLayout) findViewById(R.id.numericPad);
	    int rows = tl.getChildCount();
	        for (int r = 0; r < rows; r++) {
	            TableRow tr = (TableRow)tl.getChildAt(r);
                for (int c = 0; c < tr.getChildCount(); c++) {
	                if (tr.getChildAt(c) instanceof Button) {
                        Button btn = (Button)tr.getChildAt(c);
                        btn.setEnabled(enable);
                    }
                }
	        }
	}
	
	private void showAlertDialogBeforeUnlink() {
		Helper.showAlertDialogBeforeUnlink(this);
	}
	
	/**
	 * An empty stored list means no earlier PINs, so the comparison is skipped and false is
	 * returned.
	 */
	private Boolean isPinPreviouslyUsed(String newPin) {
		String previousPins = PatternLockHelper.readLockValue("previously_used_pins", App.sharedContext());
		if (!previousPins.equals("")) {
			if (PatternLockHelper.okToUnlock(newPin, previousPins, "previously_used_pins", App.sharedContext(), true)) {
				return true;
			}
		}
		return false;
	}
	
	private void showAlertDialogBeforeRemove() {

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// The button labels are swapped against their roles: the negative button, labelled
				// "Remove", confirms and finishes with RESULT_OK, while the positive one, labelled
				// "Cancel", only clears the entry.
				case DialogInterface.BUTTON_NEGATIVE:
					finishWithStatusOK();
					break;

				case DialogInterface.BUTTON_POSITIVE:
					clearFields();
					userEntered = "";
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String str = getString(R.string.remove_pin_prompt);
		// Dismissing the dialog without a button clears the entry too, so the user must type the
		// PIN again to remove it.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    public void onCancel(DialogInterface dialog) {
		    	clearFields();
				userEntered = "";		    }
		});
		builder.setMessage(str)
			.setPositiveButton("Cancel", dialogClickListener)
				.setNegativeButton("Remove", dialogClickListener);

		AlertDialog dialog = builder.create();
		dialog.show();

		PatternLockHelper.setDialogButtonTextColours(dialog, this);
	}
	
	private void startSelfToUnlock() {
		LockHandler.LockType lockType = LockHandler.getLockType();
		// A pattern lock opens the pattern screen; any other lock type opens a new instance of
		// this activity in check mode with the stored PIN.
		if (lockType != LockHandler.LockType.NONE) {
			Intent intent = null;
			if (lockType == LockHandler.LockType.PATTERN) {
				intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN,
						null, this, LockPatternActivity.class);
		    intent.putExtra(LockPatternActivity.EXTRA_PATTERN,
			    Settings.Security.getPattern(this));
		    intent.putExtra(LockPatternActivity.DISABLE_BACK_BEHAVIOUR, true);
		    intent.putExtra(LockPatternActivity.EXTRA_INCORRECT_ENTRY_SHOULD_INCREMENT_BOOL, true);
		    intent.putExtra(UNLOCK_SELF, true);
			} else {
				intent = new Intent(ACTION_CHECK_PIN,
						null, this, LockPinActivity.class);
		    intent.putExtra(LockPinActivity.EXTRA_PIN, LockHandler.getLockValue());
		    intent.putExtra(LockPinActivity.DISABLE_BACK_BEHAVIOUR, true);
		    intent.putExtra(LockPinActivity.EXTRA_INCORRECT_ENTRY_SHOULD_INCREMENT_BOOL, true);
		    intent.putExtra(LockPinActivity.EXTRA_MAKE_BACK_GO_HOME_BOOLEAN, true);
		    intent.putExtra(UNLOCK_SELF, true);
			}
			  // The activity launched here always receives DISABLE_BACK_BEHAVIOUR, the increment
			  // flag and UNLOCK_SELF, and its back button goes to the home screen.
			  startActivityForResult(intent, LockHandler.REQUEST_CODE_LAUNCH_LOCK_SCREEN);

		}
		
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Either a self-unlock returning OK or help reporting completion suppresses the relaunch
		// in the onResume that follows this callback.
		if (resultCode == RESULT_OK && data != null) {
			if (data.hasExtra(UNLOCK_SELF) && data.getBooleanExtra(UNLOCK_SELF, false)) {
				skipLock = true;
				lockRequired = false;
			}
			if (data.getBooleanExtra(HelpActivity.BOOL_HELP_FINISHED, false)) {
				skipLock = true;
				lockRequired = false;
			}
		} 
	}	

	
	private class LockKeyPadOperation extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			for (int i = 0; i < 2; i++) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
			setStatusViewText("", true);
			pinBoxArray[0].setText("");
			pinBoxArray[1].setText("");
			pinBoxArray[2].setText("");
			pinBoxArray[3].setText("");
			userEntered = "";
			keyPadLockedFlag = false;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... params) {
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (locker != null) {
			locker.cancel();
		}
		startCountDownLocker();
		return super.onTouchEvent(ev);
	}
	
	
	private class CountDownLocker extends CountDownTimer {
		public CountDownLocker(long milliSecondsInFuture, long milliSecondsInterval) {
			super(milliSecondsInFuture, milliSecondsInterval);
		}
		
		@Override
		public void onFinish() {
			// While paused, the relaunch is left to onResume through lockRequired.
			if(paused) {
				lockRequired = true;
			} else {
				startSelfToUnlock();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) { }
	}


	private void startCountDownLocker() {
		// No inactivity timer runs when back is disabled, which is the case for the self-launched
		// unlock screen, so it never stacks another lock on itself.
		if (!disableBack) {
			lockTimeout = LockHandler.getTimeout();
			if (lockTimeout >0) {
				if (locker != null) {
					locker.cancel();
				}
				// The countdown lasts the LockHandler timeout; the 9000 ms interval only drives
				// onTick, which is empty.
				locker = new CountDownLocker(lockTimeout, 9000);
				locker.start();
			}
		}
	}
	
	private void processWithSmallDelay() {
		TextView stsMsg = (TextView) findViewById(R.id.statusMessage);
		
		if (action.equals(LockPinActivity.ACTION_CREATE_PIN) || action.equals(LockPinActivity.ACTION_CHANGE_PIN)) {
			// An empty checkPin means this is the first entry, which must pass the sequence,
			// same-digit and reuse checks before it is kept for confirmation.
			if (checkPin.length() == 0) {
				clearFields();
				if (isPinInSequence(userEntered)) {
					setStatusViewText(R.string.bad_pin_error, false);
					userEntered = "";
				} else if (isPinHasSameDigits(userEntered)) {
					setStatusViewText(R.string.bad_pin_error, false);
					userEntered = "";
				} else if (isPinPreviouslyUsed(userEntered)) {
					setStatusViewText(R.string.previous_pin_error, false);
					userEntered = "";
				} else {
						// Moves the accepted entry into checkPin so the next four digits go to the
						// confirmation branch.
						checkPin = userEntered;
						userEntered = "";
						if(action.equals(LockPinActivity.ACTION_CHANGE_PIN)) {
							setStatusViewText("Re-enter New PIN", false);
						}
						else {
							setStatusViewText("Re-enter PIN", false);
						}
				}
			} else {
				// A failed confirmation keeps checkPin, so the user retries only the confirmation,
				// not the first entry.
				if (userEntered.equals(checkPin)) {
					Helper.updatePreviousPinList(checkPin);
					finishWithStatusOK();
				} else {
					clearFields();
					setStatusViewText(R.string.pin_match_error, false);
					userEntered = "";
				}
			}
		} else if (action.equals(LockPinActivity.ACTION_CHECK_PIN)) {
			if (checkPin.length() > 0) {
				// A correct PIN is still refused while the one-hour lock is active; the entry is
				// just cleared.
				if (PatternLockHelper.okToUnlock(userEntered, checkPin, "preference_key_lock_value", getApplicationContext(), false)) {
					LockHandler.checkLockedFor1Hr();
					if (!LockHandler.lockedFor1Hr) {
						Intent dataFromCallingActivity = getIntent();
						if (dataFromCallingActivity.hasExtra(REMOVE_PIN)
								&& dataFromCallingActivity.getBooleanExtra(REMOVE_PIN, false)) {
							showAlertDialogBeforeRemove();
						} else {
							finishWithStatusOK();
						}
					} else {
						clearFields();
						userEntered = "";
					}
					
				} else {
					stsMsg.setVisibility (View.GONE);
					
					// Only launches that ask for it count wrong entries toward the warning and
					// lockout; others just show a mismatch message.
					if(incrementOnIncorrectEntry) {
						LockHandler.incrementIncorrectAttempts();
						LockHandler.incorrectUserAttempts++;
						setIncorrectAttemptsWarning();
					} else {
						if (!LockHandler.lockedFor1Hr) {
							setStatusViewText(getString(R.string.pin_match_error), false);
						}
					}
					clearFields();
					userEntered = "";
				}
			} else {
				// A check started without an expected PIN finishes with the non-OK result from
				// finishWithNegativeStatus.
				finishWithNegativeStatus();
			}
		}
	}
	

	private class ProcessTimer extends CountDownTimer {
		public ProcessTimer(long milliSecondsInFuture, long milliSecondsInterval) {
			super(milliSecondsInFuture, milliSecondsInterval);
		}
		
		@Override
		public void onFinish() {
			// Runs on the main thread once the delay set in onCreate has passed, so the UI updates
			// in processWithSmallDelay are allowed.
			processWithSmallDelay();
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	
}
