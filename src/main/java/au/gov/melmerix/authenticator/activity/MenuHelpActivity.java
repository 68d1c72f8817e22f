/*
 * Reuses all of HelpActivity's behaviour unchanged under a separate activity class.
 */
package au.gov.melmerix.authenticator.activity;

public class MenuHelpActivity extends HelpActivity {
}
