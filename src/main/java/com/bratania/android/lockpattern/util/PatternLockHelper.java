/*
 * Keeps pattern-lock state for the app and wraps the Android Keystore for signing, RSA encryption
 * and salted hashing. Lockout time, attempt counters and the timeout are stored as decimal strings
 * in the app's private SharedPreferences file, and unreadable or empty values are read back as 0.
 * updateLockTime starts a one-hour lockout, getTimeToUnlock measures what is left, and
 * checkIfLockTimeLapsed clears it once it runs out; the static lockedFor1Hr flag follows these
 * calls. Each alias gets an RSA key pair, created on first use, and storing lock values is handed
 * to StoreHelper. Most failures are caught and logged, and the method then returns "", 0, false or
 * null.
 */
package com.bratania.android.lockpattern.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.TypedValue;
import android.widget.Button;

import com.bratania.android.lockpattern.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.security.auth.x500.X500Principal;

public class PatternLockHelper {
    /**
     * Both counter keys hold decimal strings, and reset methods store "" in them, which the
     * getters read as 0 when parsing fails.
     */
    public static final String PREFERENCE_KEY_SCREEN_LOCK_ATTEMPTS = "preference_key_lock_attempts";
    public static final String PREFERENCE_KEY_LOCK_INCORRECT_ATTEMPTS = "preference_key_lock_incorrect_attempts";
    public static final int LOCK_ATTEMPTS_BEFORE_APP_LOCKED = 3;

    public static final String PREFERENCE_KEY_LOCK_TIMEOUT = "preference_key_lock_timeout";
    public static final String LOCKED_TIME = "locked_device_time";
    /**
     * 1*60*60*1000 = 3,600,000 ms, one hour, counted from the time saved under LOCKED_TIME.
     */
    public static final long TIME_TO_LOCKOUT = 1*60*60*1000;    // Lockout duration in milliseconds

    /**
     * This flag lives only in memory and is not saved, so after a process restart it is false
     * until getTimeToUnlock works it out again from the saved time.
     */
    public static Boolean lockedFor1Hr = false;

    public static final String ACTION_CHECKTO_REMOVE = "PatternLockHelper.check_to_remove";
    public static final String ACTION_CHECKTO_UPDATE = "PatternLockHelper.check_to_update";

    public final static String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";
    public static final String SIGNATURE_SHA256withRSA = "SHA256withRSA";

    public static final String REMOVING_PATTERN = "Remove_pattern";
    public static final String UNLINK_HELPER =  "HelperClass";
    public static final int LOCK_ATTEMPTS_BEFORE_LOGOUT = 20;

    public static final String PREFERENCE_KEY_LOCK_VALUE = "preference_key_lock_value";
    public static final String MAX_RETRY_TO_LOGOUT_REACHED = "max_retry_attempts_reached";

    /**
     * Saves the current wall-clock time in milliseconds, and getTimeToUnlock counts the lockout
     * from this value.
     */
    public static void updateLockTime(Context context){
        lockedFor1Hr = true;

        SharedPreferences sp;
        SharedPreferences.Editor editor;

        sp = context.getSharedPreferences(context.getString(R.string.prefs_file), Context.MODE_PRIVATE);

        editor = sp.edit();
        editor.putString(LOCKED_TIME, Long.toString(System.currentTimeMillis()));
        editor.apply();
    }

    /**
     * Storing "" makes getTimeToUnlock fail to parse and return 0, so the lock is over. Only the
     * retry counter is cleared; the incorrect-attempt total stays as it was.
     */
    public static void resetLockTime(Context context){
        lockedFor1Hr = false;
        SharedPreferences sp;
        SharedPreferences.Editor editor;

        sp = context.getSharedPreferences(context.getString(R.string.prefs_file), Context.MODE_PRIVATE);

        editor = sp.edit();
        editor.putString(LOCKED_TIME, "");
        editor.putString(PREFERENCE_KEY_SCREEN_LOCK_ATTEMPTS,"");
        editor.apply();
    }

    /**
     * Clears both counters, so getRetryCount and getIncorrectAttempts return 0 afterwards.
     */
    public static void resetAttempts(Context context){
        SharedPreferences sp;
        SharedPreferences.Editor editor;

        sp = context.getSharedPreferences(context.getString(R.string.prefs_file), Context.MODE_PRIVATE);

        editor = sp.edit();
        editor.putString(PREFERENCE_KEY_LOCK_INCORRECT_ATTEMPTS, "");
        editor.putString(PREFERENCE_KEY_SCREEN_LOCK_ATTEMPTS, "");
        editor.apply();
    }

    public static void setPreferenceKeyLockTimeout(Context context,int lockTimeOut){
        SharedPreferences sp;
        SharedPreferences.Editor editor;

        sp = context.getSharedPreferences(context.getString(R.string.prefs_file), Context.MODE_PRIVATE);

        editor = sp.edit();
        editor.putString(PREFERENCE_KEY_LOCK_TIMEOUT, Integer.toString(lockTimeOut));
        editor.apply();
    }

    /**
     * Returns 0 when the key is missing or its text is not an integer.
     */
    public static int getPreferenceKeyLockTimeout(Context context)
    {
        int val = 0;
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getString(R.string.prefs_file),Context.MODE_PRIVATE);
        try {
            val = Integer.parseInt(sharedPreferences.getString(PREFERENCE_KEY_LOCK_TIMEOUT, "0"));
        }
        catch(Exception ex) {
        }
        return val;
    }

    /**
     * Remaining time = TIME_TO_LOCKOUT - (now - saved time). Example: locked 20 minutes ago gives
     * 3,600,000 - 1,200,000 = 2,400,000 ms left. With no saved key, the default "0" makes the
     * elapsed time huge, so the result is 0 and the flag turns false. A saved "" throws, the
     * result is 0, and the flag is left unchanged.
     */
    public static long getTimeToUnlock(Context context){
        SharedPreferences sp;
        Long waitTime = Long.valueOf(0),sinceTime = Long.valueOf(0), currentTime = Long.valueOf(0);

        sp = context.getSharedPreferences(
                context.getString(R.string.prefs_file), Context.MODE_PRIVATE);

        currentTime = System.currentTimeMillis();
        try{
            sinceTime = Long.parseLong(sp.getString(LOCKED_TIME, "0"));
            waitTime =  TIME_TO_LOCKOUT - (currentTime - sinceTime);
            if (waitTime < 0){
                lockedFor1Hr = false;
                waitTime = Long.valueOf(0);
            }
            else{
                lockedFor1Hr = true;
            }
        }
        catch (NumberFormatException e){
            waitTime = Long.valueOf(0);
        }
        AppLogger.d("Casey" , "Wait time to unlock: " + Long.toString(waitTime));
        return waitTime;
    }

    /**
     * Minutes are whole milliseconds / 60,000, rounded down. For example, 2,400,000 gives "40
     * Minutes ". Anything under one full minute, 0 included, gives "1 Minute".
     */
    public static String convertMillisToMinutes(Long timeInMilliSeconds){
        String waittime;
        Long mins;
        mins = (timeInMilliSeconds/1000)/60;
        Long secs;
        secs = (timeInMilliSeconds - ((mins * 60)*1000))/1000;
        if (mins > 0){
            waittime = Long.toString(mins) + " Minutes ";
        }
        else if (secs > 0){
            waittime =   Long.toString(1) + " Minute";
        }
        else{
            waittime =   Long.toString(1) + " Minute";
        }

        return waittime;
    }

    /**
     * Returns true only when no wait is left, and then also clears the saved lock time and the
     * retry count. While time is still left it returns false and leaves the preferences as they
     * are.
     */
    public static Boolean checkIfLockTimeLapsed(Context mContext){
        Long waitTime = Long.valueOf(0);
        Boolean freedom = false;
        waitTime = getTimeToUnlock(mContext);
        if (waitTime <= 0){
            lockedFor1Hr = false;
            freedom = true; resetLockTime(mContext);
        }
        return freedom;
    }

    /**
     * Writes both counters in one apply() so they change together.
     */
    public static void updateTotalAttemptsPref(Context context, int totalAttempts, int reTryAttempts){
        SharedPreferences sp;
        SharedPreferences.Editor editor;

        sp = context.getSharedPreferences(context.getString(R.string.prefs_file), Context.MODE_PRIVATE);

        editor = sp.edit();
        editor.putString(PREFERENCE_KEY_LOCK_INCORRECT_ATTEMPTS, Integer.toString(totalAttempts));
        editor.putString(PREFERENCE_KEY_SCREEN_LOCK_ATTEMPTS, Integer.toString(reTryAttempts));
        editor.apply();
    }

    /**
     * Reads the retry count and returns 0 when it is missing, empty or not a number.
     */
    public static int getRetryCount(Context context)
    {
        int nCount = 0;
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getString(R.string.prefs_file),Context.MODE_PRIVATE);
        try {
            nCount = Integer.parseInt(sharedPreferences.getString(PREFERENCE_KEY_SCREEN_LOCK_ATTEMPTS, "0"));
        }
        catch(Exception ex) {
        }
        return nCount;
    }

    /**
     * Reads the incorrect-attempt total and returns 0 when it is missing, empty or not a number.
     */
    public static int getIncorrectAttempts(Context context)
    {
        int nCount = 0;
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getString(R.string.prefs_file),Context.MODE_PRIVATE);
        try {
            nCount = Integer.parseInt(sharedPreferences.getString(PREFERENCE_KEY_LOCK_INCORRECT_ATTEMPTS, "0"));
        }
        catch(Exception ex) {
        }
        return nCount;
    }

    /**
     * No method here writes "preference_key_lock_type". When it is missing, the result is "None".
     */
    public static String getLockType(Context context)
    {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(context.getString(R.string.prefs_file),
                        Context.MODE_PRIVATE);
        return sharedPreferences.getString("preference_key_lock_type", "None");
    }

    /**
     * Treats both "None" and an empty string as having no lock set.
     */
    public static boolean lockExists(Context context) {
        String lock = getLockType(context);
        if (lock.equals("None") || lock.equals(""))
            return false;
        else
            return true;
    }

    /**
     * bSimple picks which StoreHelper check to run. With false, protHash is not used. Any
     * exception gives false.
     */
    public static Boolean okToUnlock(String prevHash,String protHash, String alias, Context context,boolean bSimple){
        Boolean OkToUnlock = false;
        try {
            StoreHelper storeHlp = StoreHelper.getInstance(context);
            if (bSimple){
                OkToUnlock =  storeHlp.isPreviouslyUsed(prevHash, protHash, alias, context);
            }
            else{
                OkToUnlock =  storeHlp.checkStoreEntry(prevHash,alias,context);
            }

        } catch (Exception e) {
        }
        return OkToUnlock;
    }
    /**
     * Signs the bytes of sData in the platform default charset with the alias's private key,
     * creating the key pair if needed. The signature is Base64 DEFAULT, which can contain line
     * breaks. If the entry is null or signing fails, the result is "".
     */
    public static String signValue(String sData, String sKeyVal,Context context){
        String sEncryptedSignedStringValue = "";
        try {
            KeyStore.Entry keyEntry = getKeyStoreEntry(sKeyVal,context);

            Signature s = Signature.getInstance(SIGNATURE_SHA256withRSA);
            s.initSign(((KeyStore.PrivateKeyEntry) keyEntry).getPrivateKey());
            s.update(sData.getBytes());

            sEncryptedSignedStringValue = Base64.encodeToString(s.sign(), Base64.DEFAULT); // the signature
        }catch (Exception ex){

        }
        return sEncryptedSignedStringValue;
    }
    /**
     * load(null) must run before AndroidKeyStore can be read. A missing alias is generated on the
     * spot, so one call can return an entry that did not exist before. Errors are logged and give
     * null.
     */
    public static KeyStore.Entry getKeyStoreEntry(String sKeys, Context context){
        KeyStore.Entry keyEntry;
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
            keyStore.load(null);
            keyEntry = keyStore.getEntry(sKeys, null);
            if (keyEntry == null){
                keyEntry = createKeyStoreEntry(sKeys, context);
            }
        }catch (Exception ex) {
            keyEntry = null;
            AppLogger.e("SecurityError", ex.getMessage());
        }
        return keyEntry;

    }
    /**
     * The certificate is valid from now until ten years later, with subject CN=alias and serial 1.
     * On API 18 and lower the spec is a plain 1024-bit RSA spec with exponent F4 (65537). After
     * generation the entry is read back from the keystore under the alias, and null is returned on
     * any failure.
     */
    public static KeyStore.Entry createKeyStoreEntry(String sKeys, Context context){
        KeyStore.Entry keyEntry = null;
        try {
            Calendar start = new GregorianCalendar();
            Calendar end = new GregorianCalendar();
            end.add(Calendar.YEAR, 10);
            AlgorithmParameterSpec spec;
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                spec = new RSAKeyGenParameterSpec(
                        1024, RSAKeyGenParameterSpec.F4);
            } else {
                spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(sKeys)
                        .setSubject(new X500Principal("CN=" + sKeys))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
            }
            KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance(
                    "RSA",
                    KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
            kpGenerator.initialize(spec);
            kpGenerator.generateKeyPair();

            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
            keyStore.load(null);
            keyEntry = keyStore.getEntry(sKeys, null);
        }catch(Exception ex){

        }
        return keyEntry;
    }
    /**
     * Decrypts raw RSA PKCS#1 bytes with the private key and decodes them with the default
     * charset. It returns "" on any error.
     */
    private static String decode(byte[] input,String sKeys, Context context){
        byte[] output;
        String result="";
        try{
            KeyStore.Entry keyEntry = getKeyStoreEntry(sKeys,context);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            cipher.init(Cipher.DECRYPT_MODE, ((KeyStore.PrivateKeyEntry) keyEntry).getPrivateKey());
            output = cipher.doFinal(input);
            result = new String(output);
        }catch (Exception ex){
            AppLogger.e("Security Error", ex.getMessage());
        }
        return result;
    }
    /**
     * ENCRYPT_MODE uses the certificate's public key and returns Base64. DECRYPT_MODE needs that
     * Base64 text and uses the private key. Any other Mode returns "". With PKCS#1 padding, the
     * input can be at most the key size minus 11 bytes, for example 117 bytes for a 1024-bit key.
     */
    public static String convertValue(String sData, String sKeys, Context context,int Mode){
        byte[] output;
        String result = "";
        try{
            KeyStore.Entry keyEntry = getKeyStoreEntry(sKeys,context);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            switch (Mode){
                case Cipher.ENCRYPT_MODE:
                    cipher.init(Mode, ((KeyStore.PrivateKeyEntry) keyEntry).getCertificate().getPublicKey());
                    output = cipher.doFinal(sData.getBytes());
                    result = Base64.encodeToString(output, Base64.DEFAULT);
                    break;
                case Cipher.DECRYPT_MODE:
                    cipher.init(Mode, ((KeyStore.PrivateKeyEntry) keyEntry).getPrivateKey());
                    // encrypted values are stored Base64-encoded
                    output = cipher.doFinal(Base64.decode(sData, Base64.DEFAULT));
                    result = new String(output);
                    break;
            }
        }catch (Exception ex){
            AppLogger.e("Security Error",ex.getMessage());
            result = "";
        }
        return result;

    }
    /**
     * The result comes only from StoreHelper, so the initial true is always replaced.
     */
    public static Boolean saveLockValue(String value, String alias, Context context, boolean keepOldEntry){
        Boolean saved = true;
        StoreHelper storeHlp = StoreHelper.getInstance(context);
        saved = storeHlp.saveLockValue(alias, value, context, keepOldEntry);
        return saved;
    }
    /**
     * Returns StoreHelper's stored lock value for the alias.
     */
    public static String readLockValue(String alias, Context context){
        StoreHelper storeHlp = StoreHelper.getInstance(context);
        return storeHlp.readLockValue(alias, context);
    }
    /**
     * The lock value is read before the file is deleted because it is needed as the old protection
     * in changeProtection. If the file is already missing, the result is true. The returned value
     * shows only whether the file was deleted; exceptions after that are swallowed.
     */
    public static Boolean deleteLockvalue(String alias, Context context,boolean removeKeyStore){
        Boolean deleted = false;
        try {
            StoreHelper storeHlp = StoreHelper.getInstance(context);
            String keypwd = storeHlp.readLockValue(alias, context);
            File f;
            String file = context.getFilesDir().getPath();
            file = file + File.separator + alias;
            f = new File(file);
            if(f.exists()){
                deleted = f.delete();
            }else{
                deleted = true;
            }
            storeHlp.changeProtection(keypwd, "", context);
            context.deleteFile(alias);

        }catch (Exception ex){

        }
        return deleted;
    }
    /**
     * Saves the value under PWDAlias through StoreHelper, passing "" as the third argument.
     */
    public static Boolean saveValue(String sValue,String PWDAlias, Context context){
        StoreHelper storeHlp = StoreHelper.getInstance(context);
        Boolean saved = storeHlp.saveValue(PWDAlias, sValue, "", context);
        return saved;
    }
    /**
     * Two steps: the lock value stored under PWDAlias is read first, then used to fetch the value
     * stored under ValueAlias.
     */
    public static String readValue(String ValueAlias,String PWDAlias, Context context){
        StoreHelper storeHlp = StoreHelper.getInstance(context);
        String pwd = readLockValue(PWDAlias, context);
        return storeHlp.getStoredValue(ValueAlias, pwd, context);
    }
    /**
     * Adds the Base64 of the alias's certificate to the input, so the same input hashes
     * differently with a different key pair. Newlines are removed from the result. With newSalt
     * true, any earlier hash for this alias can no longer be reproduced. It returns "" on failure.
     */
    public static String hashValue(String sValue, String sKeys, Context context, Boolean newSalt){
        String Hashed = "";
        try {
            KeyStore.Entry keyEntry = getKeyStoreEntry(sKeys,context);

            byte[] cert = ((KeyStore.PrivateKeyEntry) keyEntry).getCertificate().getEncoded();
            sValue = sValue + Base64.encodeToString(cert, Base64.DEFAULT);
            SecretKey key = createSecretKey(sKeys, sValue, context, newSalt);

            Hashed = Base64.encodeToString(key.getEncoded(), Base64.DEFAULT).replace("\n","");
        }catch (Exception ex){
            AppLogger.e("Security Error", ex.getMessage());
        }
        return Hashed;
    }
    /**
     * PBKDF2 with 1000 iterations and 256-bit output gives 32 bytes, which hashValue turns into 44
     * Base64 characters. If generateSalt returns null, building the spec throws, and this method
     * then returns null.
     */
    public static SecretKey createSecretKey(String sKeys, String sValue, Context context, Boolean newSalt){
        SecretKey key = null;
        try {
            SecretKeyFactory pbkdfFactory;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
                pbkdfFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1And8bit");
            else
                pbkdfFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

            byte[] salt = generateSalt(sKeys, context, newSalt);
            PBEKeySpec pbeSpec = new PBEKeySpec(sValue.toCharArray(),salt, 1000, 256);
            key = pbkdfFactory.generateSecret(pbeSpec);
        }catch (Exception ex)    {
            key = null;
            AppLogger.e("Security Error", ex.getMessage());
        }
        return key;
    }
    /**
     * 24 random bytes are saved Base64 under sKeys + "_SEED". newSalt true always makes and saves
     * a new salt; false reuses the saved one, making it only if absent. A hash can be reproduced
     * only while its saved seed is unchanged.
     */
    public static byte[] generateSalt(String sKeys, Context context, Boolean newSalt){
        byte[] salt = null;
        try{
            String strSeed;
            SharedPreferences sp;
            SharedPreferences.Editor editor;
            sp = context.getSharedPreferences(context.getString(R.string.prefs_file), Context.MODE_PRIVATE);

            editor = sp.edit();
            if (newSalt){
                SecureRandom random = new SecureRandom();
                salt = new byte[24];
                random.nextBytes(salt);
                editor.putString(sKeys + "_SEED", Base64.encodeToString(salt, Base64.DEFAULT));
                editor.apply();
            }
            else{
                // An empty or missing seed counts as absent, and a new one is created.
                strSeed = sp.getString(sKeys + "_SEED", "");
                if (strSeed.equals("")){
                    salt = new byte[24];
                    SecureRandom random = new SecureRandom();
                    random.nextBytes(salt);
                    editor.putString(sKeys + "_SEED", Base64.encodeToString(salt, Base64.DEFAULT));
                    editor.apply();
                }
                else{
                    // DEFAULT decoding accepts the trailing newline that the DEFAULT encoding
                    // added when the seed was saved.
                    salt = Base64.decode(strSeed, Base64.DEFAULT);
                }
            }
        }catch(Exception ex){
            AppLogger.e("Security Error", ex.getMessage());
            salt = null;
        }

        return salt;
    }
    /**
     * Asks StoreHelper to delete the key and returns its result.
     */
    private static Boolean deleteKey(String sKeyValue, Context context){
        Boolean deleted = false;
        StoreHelper storeHlp = StoreHelper.getInstance(context);
        deleted = storeHlp.deleteKey(sKeyValue,context);
        return deleted;
    }
    /**
     * Restarts the app's own launcher activity with the extra "UnlinkAccount" set to true.
     * NEW_TASK lets startActivity work from a context that is not an Activity, and CLEAR_TOP
     * removes activities above an existing instance.
     */
    public static void unlinkAccount(Context context) {
        Context appContext = context.getApplicationContext();
        Intent i = appContext.getPackageManager()
                .getLaunchIntentForPackage(appContext.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("UnlinkAccount", true);
        context.startActivity(i);
    }
    /**
     * Styles each of the negative, positive and neutral buttons that exists. AlertDialog creates
     * these buttons only once it is shown, so before that every getButton call returns null and
     * nothing changes.
     */
    public static void setDialogButtonTextColours(final AlertDialog dialog,Context context){
        Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (button!=null) {
            setButtonTextFormat(button,context);
        }
        button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button!=null) {
            setButtonTextFormat(button,context);
        }
        button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (button!=null) {
            setButtonTextFormat(button,context);
        }
    }
    /**
     * A null transformation method turns off text changes such as all-caps, so labels show as
     * written, in the resource colour at 16dp.
     */
    private static void setButtonTextFormat(Button button, Context context){

        button.setTransformationMethod(null);
        button.setTextColor(context.getResources().getColor(R.color.iosPieColour));
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
    }

    /**
     * Background task that hashes data with a new salt and writes the hash to a private file named
     * after the alias. It returns "true" or "false" as a string, and onPostExecute only calls
     * super.
     */
    private static class saveLockValueAsync extends AsyncTask<String,String,String>{
        String data, alias;
        Context context;
        public saveLockValueAsync(String data,String alias, Context context){
            this.data = data;
            this.alias = alias;
            this.context = context;

        }
        @Override
        protected String doInBackground(String... strings) {
            Boolean saved = false;
            try {
                // newSalt is true, so the saved seed for this alias is replaced, and hashes made
                // with the old seed can no longer be recreated.
                String value = hashValue(this.data, this.alias, this.context, true);

                // MODE_PRIVATE replaces any existing file for this alias rather than adding to it.
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(this.alias, Context.MODE_PRIVATE)));
                bw.write(value.toCharArray());
                bw.flush();
                bw.close();
                saved = true;
            } catch (Exception e) {
                AppLogger.e("SaveError", e.getMessage());
                saved = false;
            }
            return saved.toString();
        }

        @Override
        protected void onPostExecute(String saved) {
            super.onPostExecute(saved);
        }
    }

}
