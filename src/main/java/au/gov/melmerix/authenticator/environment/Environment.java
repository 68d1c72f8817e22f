/*
 * Holds the app's per-build configuration (environment type, service URLs, client id), read once
 * from Android string resources into a single eagerly created instance. The private constructor
 * runs when the class is first initialised, so App.sharedContext() must already be usable by then.
 * It maps the environment key to an EnvironmentType, fills the client id into the authorisation
 * URL template, and generates a random hex state value. getAuthorisationUrl appends that state on
 * each call, and both static accessors return the same object.
 */
package au.gov.melmerix.authenticator.environment;

import au.gov.melmerix.authenticator.App;
import au.gov.melmerix.authenticator.R;

import com.bratania.android.lockpattern.util.AppLogger;

import java.security.MessageDigest;
import java.security.SecureRandom;

public class Environment {



    /**
     * Created during class initialisation, so every caller sees one instance whose values are
     * fixed for the life of the process.
     */
    private static     Environment sharedInstance = new Environment();
    private  String             environmentKey;
    private  EnvironmentType    environmentType ;
    private  String             baseUrl;
    private  String             clientId ;
    private  String             authorisationUrl;
    private  String             redirectUrl;
    private  String             accessTokenUrl;
    private  String             seedUrl;
    private  String             timeSyncUrl;

    /**
     * Generated once per process, so getState and every getAuthorisationUrl result carry the same
     * value.
     */
    private  String             state;


    public static Environment sharedInstance()
    {
        return sharedInstance;
    }

    private Environment() {

        this.environmentKey = App.sharedContext().getResources().getString(R.string.environment_key);
        // An empty or unrecognised key resolves to Production, so a mistyped resource silently
        // selects Production.
        this.environmentType = EnvironmentType.findByDisplayName(environmentKey);
        this.baseUrl = App.sharedContext().getResources().getString(R.string.base_url);
        this.clientId = App.sharedContext().getResources().getString(R.string.client_id);
        // Every occurrence of the "@@client_id" placeholder in the template is replaced with the
        // client id read on the line above.
        this.authorisationUrl = App.sharedContext().getResources().getString(R.string.authorisation_url_str).replace("@@client_id", this.clientId);
        this.redirectUrl = App.sharedContext().getResources().getString(R.string.redirect_url);
        this.accessTokenUrl = App.sharedContext().getResources().getString(R.string.access_token_url);
        this.seedUrl = App.sharedContext().getResources().getString(R.string.seed_url);

        this.timeSyncUrl = App.sharedContext().getResources().getString(R.string.time_sync_url);

        // If hashing fails, the exception is logged and a fixed fallback state is used, so
        // building the singleton does not fail for this reason.
        try {
            state = createState();
        } catch (Exception e)
        {
            AppLogger.d("State Error", "Could not obtain hash for time");
            state = "ABCD123123";
        }

    }

    /*
        Public Properties
     */
    public    EnvironmentType getEnvironmentType()
    {
        return  this.environmentType;
    }

    public String getEnvironmentKey() {
        return environmentKey;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getAccessTokenUrl() {
        return accessTokenUrl;
    }

    public String getSeedUrl() {
        return seedUrl;
    }

    public String getClientId() { return clientId; }

    /**
     * The state is joined with "&", so the result forms a valid query only if the template already
     * contains a "?" query part.
     */
    public String getAuthorisationUrl() { return authorisationUrl + "&state=" + state; }

    public static Environment getSharedInstance() {
        return sharedInstance;
    }

    public String getTimeSyncUrl() {
        return timeSyncUrl;
    }



    /**
     * Each constant carries the short code used in the environment_key resource, and toString
     * returns that code; for example, Preprod prints as "PPD".
     */
    public enum EnvironmentType {
        Production("PROD")
        , Test("TEST")
        ,Preprod("PPD")
        ,Development("DEV");

        private String displayName;

        private EnvironmentType (String inDisplayName)
        { this.displayName = inDisplayName;}

        /**
         * Gets the display name
         *
         * @return the display name
         */
        @Override
        public String toString() { return displayName; }

        /**
         * The match is exact and case-sensitive. For example, "PPD" gives Preprod, while "ppd",
         * null or "" all give Production.
         */
        public static EnvironmentType findByDisplayName(String displayName)
        {
            // Default to Production.
            if(displayName == null || displayName.length() == 0) return EnvironmentType.Production;

            // Check all the types.
            // If No match can be found ( Naming file inconsistent) then the default value is Production
            for(EnvironmentType type : EnvironmentType.values())
            {
                if(type.displayName.equals(displayName))
                    return type;
            }

            return EnvironmentType.Production;

        }
    }

    public String getState()
    {
        return state;
    }

    /**
     * Twenty SecureRandom bytes are hashed with SHA-1, giving a 20-byte digest, which becomes a
     * 40-character upper-case hex string. Any failure is rethrown wrapped in a checked Exception.
     */
    private String createState() throws Exception {
        try {

            MessageDigest md = null;

                // Create Message Digest
                md = MessageDigest.getInstance("SHA-1");

                // Hash unpredictable random bytes
                byte[] array = new byte[20];
                new SecureRandom().nextBytes(array);
                md.update(array, 0, array.length);
                array = md.digest();

                // Convert digest to hex string
              return bytesToHexString(array);
        }
        catch (Exception e){
            throw  new Exception(e);
        }

    }

    /**
     * Each byte becomes two upper-case hex digits, high nibble first, so the output is twice the
     * input length. The & 0xFF keeps negative bytes from producing negative indexes: byte -1
     * becomes v=255, which gives "FF", and byte 10 gives "0A".
     */
    private String bytesToHexString(byte[] bytes) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hex = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hex[j * 2] = hexArray[v >>> 4];
            hex[j * 2 + 1] = hexArray[v & 0x0F];
        }
        String hash = new String(hex);

        return hash;

    }

}
