/*
 * Callback for the result of an authentication attempt: either success, or failure with a message
 * and a processed flag.
 */
package au.gov.melmerix.authenticator;

public interface AuthenticatorDelegate {
    public void authenticatorDidFail(String errorMessage, boolean processed);
    public void authenticatorDidSucceed();
}
