package au.gov.melmerix.authenticator.lock;

/**
 * Holds the options that subclasses read when building the unlock intent. Both default to false.
 */
public class UnlockLockHandler extends LockHandler {



        /** When the lock screen is shown, if the back button is pressed, the app is minimised.*/
        public boolean backGoesToHomeScreen = false;


        /**
         *If this is set to true, and the lock is entered incorrectly, the number of incorrect login
         * attempts will be incremented
         */
        public boolean incrementIncorrectAttempts = false; //default



}
