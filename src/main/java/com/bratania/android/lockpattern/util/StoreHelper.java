/*
 * Keeps AES keys in a password-protected key store file in app-private storage, and uses them to
 * encrypt values written to files named after each alias, with the IV and a salt kept in shared
 * preferences. A singleton factory creates the store password once at random and saves it in
 * preferences; each entry also has its own password. A lock value becomes a PBKDF2 key whose
 * Base64 text is saved to a file and also serves as the password of the seed entry, so a lock
 * value is checked by deriving that key again and trying to open the entry. Methods that read
 * entries load the store afresh from its file, and exceptions are caught inside, so callers see
 * false, empty text or null instead.
 */
package com.bratania.android.lockpattern.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.bratania.android.lockpattern.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

/**
 * Helper for managing keys in a password protected key store file
 */

public class StoreHelper {

    static public KeyStore keyStore;
    /**
     * Preferences key under which the generated store password is kept, not the password itself.
     */
    private static String STORE_PW="sore_pw";
    private static StoreHelper helper=null;
    private boolean storeLoaded=false;
    private String storePW="";
    private String storeFile="";
    /**
     * AES key size in bits; saltLength follows as 256 / 8 = 32 bytes.
     */
    private int keyLength = 256;
    private int saltLength=keyLength/8;
    private String tag="keyError";
    /**
     * Alias of the entry that changeProtection and checkStoreEntry work on; getInstance sets it to
     * "preference_seed" and each successful saveValue replaces it with the alias just saved.
     */
    private String seedAlias="";
    /**
     * CBC mode needs an IV for each encryption, so saveValue saves it and getStoredValue must read
     * back the same one.
     */
    private String CIPHER_ALGORITHM="AES/CBC/PKCS5Padding";

    private StoreHelper(String file, String pw){
        storeFile=file;
        storePW=pw;
    }

    /**
     * The first call fixes the store file name and password for the life of the instance; later
     * calls ignore the context and return the same object until deleteStoreKeys clears it.
     */
    public static StoreHelper getInstance(Context context){
        if(helper==null) {
            SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.prefs_file),
                    Context.MODE_PRIVATE);
            String pw=sp.getString(STORE_PW,"");
            // An empty string marks "no password yet", so a new one is generated and saved; the
            // next process start reads the saved one back and can still open the file.
            if(pw.equals("")){
                SharedPreferences.Editor editor=sp.edit();
                pw=genPW();
                editor.putString(STORE_PW,pw);
                editor.apply();
            }
            helper=new StoreHelper(context.getString(R.string.storeFile),pw);
            helper.seedAlias="preference_seed";
        }
        return helper;
    }

    /**
     * 24 random bytes encode to exactly 32 Base64 characters, so there is no padding to strip.
     */
    private static String genPW(){
        final SecureRandom r = new SecureRandom();
        byte[] salt = new byte[24];
        r.nextBytes(salt);
        String pw=Base64.encodeToString(salt, Base64.NO_PADDING | Base64.NO_WRAP);
        return pw;
    }

    public void createStoreEntry(String alias, Context context, String keyPw) {

        // Generate new AES key and add to store
        try {
            // Create a new, empty key store
            // NOTE: If you wish to save multiple keys in your key store, create different aliases
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading null gives an empty store, and writing it to storeFile below replaces
            // whatever the file held, so only this one entry survives.
            keyStore.load(null);

            // The entry password is separate from storePW; the same keyPw must be given later to
            // read the entry.
            KeyStore.ProtectionParameter pm = new KeyStore.PasswordProtection(keyPw.toCharArray());

            // Generate the key

            final SecureRandom r = new SecureRandom();

            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(keyLength, r);
            SecretKey key = keyGenerator.generateKey();

            KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(key);
            keyStore.setEntry(alias, entry, pm);

            OutputStream os = context.openFileOutput(storeFile, Context.MODE_PRIVATE);
            keyStore.store(os, storePW.toCharArray());
            os.flush();
            os.close();
        } catch (Exception ex) {
            AppLogger.d(tag, ex.getMessage());
        }
    }

    /**
     * Re-protects only the seedAlias entry: it is opened with oldPassword, stored again under
     * newPassword, and the whole store is written back. A wrong oldPassword or a missing file ends
     * in the catch, so the method returns false and the file is left as it was.
     */
    public boolean changeProtection(String oldPassword, String newPassword, Context context) {
        boolean changed = false;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            FileInputStream fis = context.openFileInput(storeFile);
            keyStore.load(fis, storePW.toCharArray());
            fis.close();

            // Load the key

            KeyStore.ProtectionParameter pm = new KeyStore.PasswordProtection(oldPassword.toCharArray());
            KeyStore.Entry seedEntry = keyStore.getEntry(seedAlias, pm);

            KeyStore.ProtectionParameter newPm = new KeyStore.PasswordProtection(newPassword.toCharArray());

            keyStore.setEntry(seedAlias, seedEntry, newPm);

            FileOutputStream fos = context.openFileOutput(storeFile, Context.MODE_PRIVATE);
            keyStore.store(fos, storePW.toCharArray());
            fos.flush();
            fos.close();
            // Set only after the file has been written, so true means the new password is on disk.
            changed = true;
        } catch(Exception ex){
            AppLogger.d(tag, ex.getMessage());
        }
        return changed;
    }

    /**
     * Encrypts data with the key held under alias and writes the Base64 ciphertext to a file also
     * named alias; the IV and a random salt go to preferences under alias + "_iv" and alias +
     * "_salt".
     */
    public boolean saveValue(String alias, String data, String keyPw, Context context) {
        boolean saved = false;
        try {
            // get the key

            if(keyPw.equals(""))
                createStoreEntry(alias, context, keyPw);

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            FileInputStream fis = context.openFileInput(storeFile);
            keyStore.load(fis, storePW.toCharArray());
            fis.close();
            // Load the key
            KeyStore.ProtectionParameter pm = new KeyStore.PasswordProtection(keyPw.toCharArray());
            KeyStore.Entry entry = keyStore.getEntry(alias, pm);
            // The cast assumes the entry is a secret key; a missing entry or one that cannot be
            // opened makes this throw, and the method returns false.
            SecretKey key = ((KeyStore.SecretKeyEntry)entry).getSecretKey();

            // Generate salt; it is saved together with the IV.

            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[saltLength];
            random.nextBytes(salt);

            // Encrypt the data with the generated key
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            // IV random
            byte[] iv = new byte[cipher.getBlockSize()];
            // The IV length is the cipher block size, 16 bytes for AES, and a new one is drawn for
            // each save.
            random.nextBytes(iv);
            IvParameterSpec ivParams = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);
            // Encrypt the data
            byte[] cipherText = cipher.doFinal(data.getBytes("UTF-8"));

            // Encode the encrypted data
            String base64Encoded = Base64.encodeToString(cipherText, Base64.NO_PADDING | Base64.NO_WRAP);
            String stringIV = Base64.encodeToString(iv, Base64.NO_PADDING | Base64.NO_WRAP);
            String stringSalt = Base64.encodeToString(salt, Base64.NO_PADDING | Base64.NO_WRAP);

            saveSaltAndIV(alias, stringSalt, stringIV, context);


            storeTextToFile(base64Encoded, alias, context);
            // Later changeProtection and checkStoreEntry calls now target this alias.
            helper.seedAlias = alias;
            saved = true;
        } catch (Exception ex) {
            AppLogger.d(tag, ex.getMessage());
        }
        return saved;
    }

    private void saveSaltAndIV(String alias, String salt, String iv, Context context) {
        // Save salt and IV to shared preferences for later access
        SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.prefs_file), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(alias + "_salt", salt);
        // The salt is always written, but an empty IV leaves any earlier IV for this alias
        // untouched.
        if (!iv.equals(""))
            editor.putString(alias + "_iv", iv);
        editor.apply();
    }

    /**
     * Overwrites the private file named by the file argument; a null text writes nothing, and
     * write errors are only logged.
     */
    private void storeTextToFile(String cipheredText, String file, Context context) {
        // write the base64 text version to a file
        if (cipheredText != null)
            try {
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(file, Context.MODE_PRIVATE)));
                bw.write(cipheredText.toCharArray());
                bw.flush();
                bw.close();
            } catch (Exception ex) {
                AppLogger.d(tag, ex.getMessage());
            }
    }

    /**
     * Reads the whole file one character at a time; a missing or unreadable file yields "" instead
     * of an exception.
     */
    private String readTextFromFile(String alias, Context context) {
        String data = "";
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(context.openFileInput(alias)));
            int character = br.read();
            while (character != -1) {
                data += (char) character;
                character = br.read();
            }
            br.close();
        } catch (Exception ex) {
            AppLogger.d(tag, ex.getMessage());
            data = "";
        }
        return data;
    }

    /**
     * Checks a candidate lock value by deriving its key with the existing salt (newSalt false) and
     * using the Base64 of that key as the seed entry password. A match opens the entry and returns
     * true; a wrong value, a failed derivation or a missing store file returns false.
     */
    public boolean checkStoreEntry(String data, String alias, Context context) {
        // Check if such entry already exists
        boolean keyFound = false;
        try {
            SecretKey key = createKey(data, alias, context, false);
            String keyEncoded = Base64.encodeToString(key.getEncoded(), Base64.NO_PADDING | Base64.NO_WRAP);

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            FileInputStream fis = context.openFileInput(storeFile);
            keyStore.load(fis, storePW.toCharArray());
            fis.close();

            KeyStore.ProtectionParameter pm = new KeyStore.PasswordProtection(keyEncoded.toCharArray());
            KeyStore.Entry entry = keyStore.getEntry(seedAlias, pm);
            if (entry != null)
                keyFound = true;
        } catch(UnrecoverableKeyException ex){
            // Value cannot be recovered from key store entry
            keyFound=false;
        } catch (Exception ex) {
            AppLogger.d(tag, ex.getMessage());
            keyFound = false;
        }
        return keyFound;
    }

    /**
     * Returns null, after logging, when the file, the alias or the password does not work.
     */
    private KeyStore.Entry getStoreEntry(String alias, String password, Context context){
        KeyStore.Entry entry = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

            FileInputStream fis = context.openFileInput(storeFile);
            keyStore.load(fis, storePW.toCharArray());
            fis.close();
            // Load encryption key
            KeyStore.ProtectionParameter pm = new KeyStore.PasswordProtection(password.toCharArray());
            entry = keyStore.getEntry(alias, pm);
        }catch(UnrecoverableKeyException ex){
            AppLogger.d(tag, ex.getMessage());
            entry = null;
        }catch(Exception ex){
            AppLogger.d(tag, ex.getMessage());
            entry = null;
        }
        return entry;
    }

    /**
     * Reverses saveValue: ciphertext from the file named alias, key from the store under alias and
     * password, IV from preferences. Any failure, such as a null entry, leaves the result as "".
     */
    public String getStoredValue(String alias, String password, Context context) {
        // load value from key store
        String data = "";
        try {

            SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.prefs_file), Context.MODE_PRIVATE);
            // read the text file with the encoded text
            String cipheredText = readTextFromFile(alias, context);

            KeyStore.Entry entry = getStoreEntry(alias, password, context);
            SecretKey key =  ((KeyStore.SecretKeyEntry)entry).getSecretKey();

            // read the saved IV
            byte[] iv = Base64.decode(sp.getString(alias + "_iv", ""), Base64.NO_PADDING | Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] cipherText = Base64.decode(cipheredText, Base64.NO_PADDING | Base64.NO_WRAP);
            byte[] plainBytes = cipher.doFinal(cipherText);
            data = new String(plainBytes);

        } catch(Exception ex){
            AppLogger.d(tag, ex.getMessage());
        }
        return data;
    }


    /**
     * A null value removes the lock data and the store entry for alias. Otherwise a key is derived
     * with a new salt and its Base64 replaces the file content; the previous content is read first
     * because it is the seed entry's current password.
     */
    public boolean saveLockValue(String alias, String value, Context context, boolean resetEntry) {
        boolean saved = false;

        try {
            if(value==null){
                // Delete saved data
                PatternLockHelper.deleteLockvalue(alias, context, resetEntry);
                deleteKey(alias, context);
                saved = true;
            }
            else {
                String oldpw=readTextFromFile(alias,context);
                SecretKey key = createKey(value, alias, context, true);
                String keyEncoded = Base64.encodeToString(key.getEncoded(), Base64.NO_PADDING | Base64.NO_WRAP);
                storeTextToFile(keyEncoded, alias, context);
                // Key value changed, change access to key store to the new key value
                saved = !resetEntry || changeProtection(oldpw,keyEncoded,context);
            }
        } catch (Exception ex) {
            AppLogger.d(tag, ex.getMessage());
        }
        return saved;
    }

    /**
     * PBKDF2 with 1000 iterations and a 256-bit output; newSalt is true when a value is stored and
     * false when one is compared, so the same value and salt give the same key. Returns null on
     * failure, which makes the callers' getEncoded call throw inside their own catch.
     */
    private SecretKey createKey(String data, String alias, Context context, boolean newSalt){
        try {

            SecretKeyFactory secretKeyFactory;
            // The algorithm name depends on the SDK level, so keys derived on one branch are
            // compared only with keys from the same branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1And8bit");
            } else {
                secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            }

            byte[] salt = PatternLockHelper.generateSalt(alias, context, newSalt);


            PBEKeySpec spec = new PBEKeySpec(data.toCharArray(), salt, 1000, 256);
            SecretKey secretKey = secretKeyFactory.generateSecret(spec);
            return secretKey;
        } catch(Exception ex) {
            AppLogger.e(tag, ex.getMessage());
            return null;
        }

    }

    /**
     * Returns the stored Base64 key text for alias, or "" when no file exists.
     */
    public String readLockValue(String alias, Context context) {
        String data = "";
        try {
            data = readTextFromFile(alias, context);
        } catch(Exception ex){
            AppLogger.d(tag,ex.getMessage());
        }
        return data;
    }

    /**
     * The store file is rewritten only when the alias exists; an absent alias or a missing file
     * returns false.
     */
    public boolean deleteKey(String alias, Context context){
        boolean deleted=false;
        try{
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            FileInputStream fis = context.openFileInput(storeFile);
            keyStore.load(fis, storePW.toCharArray());
            fis.close();

            if(keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
                FileOutputStream fos=context.openFileOutput(storeFile,Context.MODE_PRIVATE);
                keyStore.store(fos, storePW.toCharArray());
                fos.flush();
                fos.close();
                deleted=true;
            }
        }catch(Exception ex){
            AppLogger.d(tag, ex.getMessage());
        }
        return deleted;
    }

    /**
     * Derives newValue with the existing salt and compares its Base64 with oldValue; any
     * exception, including a null key, counts as not used.
     */
    public boolean isPreviouslyUsed(String newValue, String oldValue, String alias, Context context){
        boolean used=false;
        try{
            SecretKey key = createKey(newValue, alias, context, false);
            String keyEncoded = Base64.encodeToString(key.getEncoded(), Base64.NO_PADDING | Base64.NO_WRAP);
            if(oldValue.equals(keyEncoded))
                used=true;
        }catch(Exception ex){
            used = false;
        }
        return used;
    }


    /**
     * Clearing helper makes the next getInstance build a new object; the password in preferences
     * is kept, so the rebuilt instance uses the same one.
     */
    public boolean deleteStoreKeys(Context context){
        boolean deleted=false;
        try {
            context.deleteFile(storeFile);
            helper = null;
            storePW="";
            deleted = true;
        } catch(Exception ex){
            AppLogger.d(tag, ex.getMessage());
        }
        return deleted;
    }
}
