/*
 * Static utilities built around one named SharedPreferences file that is opened lazily and stores
 * every value as a string, with "" meaning unset. A reset clears the lock state, the seed, the
 * sync markers and the stored keys, either inline or on a background task. After a time sync, the
 * result is turned into a success flag, a saved sync date and user dialogs; no dialog is shown
 * when the caller is TokenGeneratorActivity. The sync markers written here and by the time-change
 * receiver drive hasSyncedPreviously and didDeviceTimeChangedAfterSync.
 */
package au.gov.melmerix.authenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import au.gov.melmerix.authenticator.activity.TokenGeneratorActivity;
import au.gov.melmerix.authenticator.lock.LockHandler;

import com.google.android.apps.authenticator.timesync.SyncNowController;
import com.bratania.android.lockpattern.util.PatternLockHelper;
import com.bratania.android.lockpattern.util.StoreHelper;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class Helper implements Serializable{
    private static boolean resetting = false;

    /**
     * Cached after the first call. It needs App.onCreate to have run, because the context comes
     * from App.sharedContext. Mode 0 is MODE_PRIVATE.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences getPreferences(){
        if(prefs==null){
            prefs = App.sharedContext().getSharedPreferences(App.sharedContext().getString(R.string.prefs_file),0);
        }
        return prefs;
    }

    /**
     * apply() writes to disk asynchronously, but getPreference sees the new value at once from
     * memory.
     */
    public static void setPreference(String key, String value){

        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();

    }

    /**
     * A missing key comes back as "", so callers test for "" to mean unset.
     */
    public static String getPreference(String key){

        SharedPreferences preferences = getPreferences();

        String value = preferences.getString(key, "");

        return value;
    }

    /**
     * Clears the lock, seed, sync, attempt and stored-key state. Lock type and timeout are blanked
     * both in the named file and in the default preferences file, because these are two separate
     * stores.
     */
    public static void resetPreferences(){
        LockHandler.reset();

        Authenticator authenticator = Authenticator.sharedInstance();
        authenticator.setSeed(null);

        Helper.setPreference(Constants.LAST_SYNC_DATE_TIME, "");
        Helper.setPreference(Constants.TIME_CHANGE_RECEIVED, "");

        setPreference(Constants.PREFERENCE_KEY_SCREEN_LOCK_ATTEMPTS, "");
        setPreference(Constants.PREFERENCE_KEY_LOCK_INCORRECT_ATTEMPTS, "");

        PatternLockHelper.deleteLockvalue(Constants.PREVIOUSLY_USED_PINS, App.sharedContext(), false);

        setPreference(Constants.LOCKED_TIME, "");
        setPreference(Constants.PREFERENCE_KEY_LOCK_TIMEOUT, "");
        setPreference(Constants.PREFERENCE_KEY_LOCK_TYPE, "");

        LockHandler.incorrectUserAttempts = 0;

        PatternLockHelper.deleteLockvalue(Constants.PREFERENCE_KEY_LOCK_VALUE, App.sharedContext(), false);
        PatternLockHelper.deleteLockvalue(Constants.PREFERENCE_SEED, App.sharedContext(), false);
        LockHandler.incorrectUserAttempts = 0;
        StoreHelper.getInstance(App.sharedContext()).deleteStoreKeys(App.sharedContext());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.sharedContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Constants.PREFERENCE_KEY_LOCK_TYPE, "");
        editor.putString(Constants.PREFERENCE_KEY_LOCK_TIMEOUT, "");
        editor.apply();
    }

    /**
     * With true, the reset runs on an AsyncTask and this method returns before it has finished.
     */
    public static void resetPreferences(boolean inAsyncTask){
        if(inAsyncTask) {
            resetPreferencesAsync resetPreferencesAsync = new resetPreferencesAsync();
            resetPreferencesAsync.execute("");
        } else{
            resetPreferences();
        }
    }


    public static List  parseQueryString( String url ) throws URISyntaxException {

            List<NameValuePair> params = URLEncodedUtils.parse(new URI(url), "UTF-8");
            for (NameValuePair param : params)
            {
                System.out.println(param.getName() + " : " + param.getValue());
            }
        return params;

    }

    public static void navigateToActivity(Context context, Class className){

        Intent intent = new Intent(context, className);
        context.startActivity(intent);
    }

    /**
     * Splits the token at half its length, so "123456" becomes "123 456" and "12345" becomes "12
     * 345". A null token throws inside the try and is returned as null.
     */
    public static String formatTokenForDisplay( String token ) {
        try {
            int len = token.length() / 2;
            token = token.substring(0, len) + " " + token.substring(len);
        }
        catch (Exception ex){
           // Return the token unchanged if it cannot be split
        }
        return token;
    }

    /**
     * Builds an HTML error page whose retry link points at url, which is placed between double
     * quotes as given.
     */
    public static String getErrorHTMLMsg(String url){

        String startLink = "<p><a href=";
        String endLink = ">Click here </a>to try again</p>";

        String link = startLink + "\""+ url + "\"" + endLink;

        return  "<html><head><title>Connection Error</title></head>"+
                "<body><h1 style=\"text-align:center;color:#3179bc\">Connection Error</h1>" +
                "<p>Unable to connect to server. Check your internet connection</p>" +
                link;

    }

    /**
     * Returns true only for TIME_ALREADY_CORRECT and TIME_CORRECTED. Those two results store the
     * sync time and clear the time-change counter, so didDeviceTimeChangedAfterSync then returns
     * false. Every other result returns false, and it shows a dialog or toast only when the
     * context is not TokenGeneratorActivity.
     */
    public static Boolean handleTimeSyncCompleted(final Context context, SyncNowController.Result result ,String errMsg)
    {
        Boolean syncSuccess = false;
        AlertDialog.Builder alertDialog;
        // The English locale keeps the stored date text the same whatever the device language.
        SimpleDateFormat df = new SimpleDateFormat("EEEE, MMM d yyyy 'at' h:mm a", Locale.ENGLISH);
        switch (result) {
            case TIME_ALREADY_CORRECT:
            case TIME_CORRECTED:
                if (!(context instanceof TokenGeneratorActivity)){
                    alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setMessage("Sync successful.");
                    alertDialog.setCancelable(false);
                    alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    });

                    AlertDialog dialog = alertDialog.create();
                    dialog.show();
                    // An AlertDialog's buttons exist only after show(), so the colour call has to
                    // come after it.
                    PatternLockHelper.setDialogButtonTextColours(dialog,context);
                }
                //Save synced date
                setPreference(Constants.LAST_SYNC_DATE_TIME, df.format(new Date()));
                setPreference(Constants.TIME_CHANGE_RECEIVED, "");
                syncSuccess = true;
                break;
            // Chooses the message by checking the device itself: airplane mode or no connected
            // network gives the connection message, otherwise the server error text is used.
            case ERROR_CONNECTIVITY_ISSUE:
                if (context instanceof TokenGeneratorActivity) {
                    // syncSuccess is already false. The break only skips the dialog.
                    syncSuccess = false;
                    break;
                }
                alertDialog  = new AlertDialog.Builder(context);
                alertDialog.setCancelable(false).setIcon(R.drawable.ic_dialog_alert_holo_light)
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                        });
                if (netWorkConnectionOff(context)) {
                    alertDialog.setMessage("Connection failed. Please check your internet connection.");
                }else{
                    alertDialog.setMessage(R.string.time_sync_server_error);
                }
                AlertDialog dialog = alertDialog.create();
                dialog.show();
                PatternLockHelper.setDialogButtonTextColours(dialog,context);
                break;
            case NO_RESPONSE:
                if (context instanceof TokenGeneratorActivity) {
                    syncSuccess = false;
                    break;
                }
                alertDialog = new AlertDialog.Builder(context);
                alertDialog.setCancelable(false).setMessage(R.string.time_sync_server_error)
                        .setIcon(R.drawable.ic_dialog_alert_holo_light)
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                // This reuses the dialog variable declared in the earlier case. It is in scope
                // across the whole switch block but must be assigned again here.
                dialog = alertDialog.create();
                dialog.show();
                PatternLockHelper.setDialogButtonTextColours(dialog,context);
                break;
            case SERVER_ERROR:
                if (context instanceof TokenGeneratorActivity) {
                    syncSuccess = false;
                    break;
                }
                alertDialog = new AlertDialog.Builder(context);
                alertDialog.setCancelable(false).setIcon(R.drawable.ic_dialog_alert_holo_light)
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.setMessage(R.string.time_sync_server_error);

                dialog = alertDialog.create();
                dialog.show();
                PatternLockHelper.setDialogButtonTextColours(dialog,context);
                break;
            // User cancellation gets a short toast instead of a blocking dialog.
            case CANCELLED_BY_USER:
                if (context instanceof TokenGeneratorActivity) {
                    syncSuccess = false;
                    break;
                }
                Toast.makeText(context,"Sync cancelled",Toast.LENGTH_SHORT).show();
                break;
         }

        return syncSuccess;
    }

    /**
     * Before API 17 the airplane flag is in Settings.System, and from API 17 on it is in
     * Settings.Global. A missing setting defaults to 0, meaning off.
     */
    public static Boolean isAirplaneModeOn(Context context) {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                    Settings.System.getInt(context.getContentResolver(),
                            Settings.System.AIRPLANE_MODE_ON, 0) != 0
                    : Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }

    /**
     * Returns true, meaning offline, when airplane mode is on, when there is no active network, or
     * when the active network is not connected.
     */
    public static Boolean netWorkConnectionOff(Context context) {
        boolean connFlag;
        if (isAirplaneModeOn(context)) {
            connFlag=true;
        } else{
            ConnectivityManager ConnectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = ConnectionManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()==true ){
                connFlag=false;
            }else{
                connFlag=true;
            }
        }
        return connFlag;
    }

    /**
     * TIME_CHANGE_RECEIVED holds the counter written by TimeChangeReceiver. A successful sync or a
     * reset sets it back to "", so any non-empty value means the clock changed since then.
     */
    public static boolean didDeviceTimeChangedAfterSync(){
        boolean timeChanged = false;
        String value = getPreference(Constants.TIME_CHANGE_RECEIVED);
        if(!value.equals("")){
            timeChanged = true;
        }
        return timeChanged;
    }

    /**
     * The value is set only on a successful sync and is blanked by resetPreferences.
     */
    public static boolean hasSyncedPreviously(){
        boolean hasSyncedPreviously = false;
        String value = getPreference(Constants.LAST_SYNC_DATE_TIME);
        if(!value.equals("")){
            hasSyncedPreviously = true;
        }
        return hasSyncedPreviously;
    }

    public static void updatePreviousPinList( final  String newPin){

        PatternLockHelper.saveLockValue(newPin, Constants.PREVIOUSLY_USED_PINS, App.sharedContext(), false);
    }

    /**
     * Runs resetPreferences off the main thread. The returned string is not used.
     */
    private static class resetPreferencesAsync extends AsyncTask<String, String, String> {

        public resetPreferencesAsync()
        {
        }

        @Override
        protected String doInBackground(String... arg0) {
            resetPreferences();

            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

    }

    /**
     * Unlink is the negative button and Cancel the positive one, and only the negative button
     * calls unLinkAccount. The later setTitle("") replaces the resource title, so the dialog shows
     * an empty title.
     */
    public static void showAlertDialogBeforeUnlink(final Activity me)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(me);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(which == DialogInterface.BUTTON_NEGATIVE) {
                    LockHandler.unLinkAccount(me);
                }
            }
        };
        alertDialog.setTitle(R.string.action_unlink_account_p)
                .setCancelable(false)
                .setMessage(R.string.unlink_account_prompt)
                .setTitle("")
                .setNegativeButton("Unlink", onClickListener)
                .setPositiveButton("Cancel", onClickListener);

        AlertDialog dialog = alertDialog.create();
        dialog.show();
        PatternLockHelper.setDialogButtonTextColours(dialog, me);
    }

    /**
     * Preferences are wiped before the dialog is even shown. Because the dialog is not cancelable,
     * OK is the only way out, and OK then unlinks the account.
     */
    public static void showMaxAttemptsAlertDialogBeforeUnlink(final Activity me)
    {
        Helper.resetPreferences();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(me);
        alertDialog.setCancelable(false).setMessage(R.string.max_attempts_message)
                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LockHandler.unLinkAccount(me);
                    }
                });

        AlertDialog dialog = alertDialog.create();
        dialog.show();
        PatternLockHelper.setDialogButtonTextColours(dialog, me);
    }

}
