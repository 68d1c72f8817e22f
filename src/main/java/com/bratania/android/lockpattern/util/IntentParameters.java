/*
 * Serializable bundle of settings that HelpActivity reads from the "PinParameters" extra to launch
 * the PIN activity. actionName is the intent action and pin is the PIN value sent along. The other
 * getters return the names of the extra keys that the PIN activity reads.
 */
package com.bratania.android.lockpattern.util;

import java.io.Serializable;

public class IntentParameters implements Serializable {
    private String actionName;
    private String removePin;
    private String pinValue;
    private String incrementAttempts;
    private String disableBack;
    private String pin;

    /**
     * Key name for the go-home extra, which HelpActivity always sets to true.
     */
    private String goBackHomeBoolean;

    public void setPinValue (String pinValue) {
        this.pinValue = pinValue;
    }

    public String getPinValue() {
        return pinValue;
    }

    public void setGoBackHome (String goBackHome) {
        this.goBackHomeBoolean = goBackHome;
    }

    public String getGoBackHome() {

        return goBackHomeBoolean;
    }

    public void setDisableBack (String disableBack) {
        this.disableBack = disableBack;
    }

    public String getDisableBack() {
        return disableBack;
    }

    public void setIncrementAttempts (String incrementAttempts) {
        this.incrementAttempts = incrementAttempts;
    }

    public String getIncrementAttempts() {
        return incrementAttempts;
    }

    public void setRemovePin (String removePin) {

        this.removePin = removePin;
    }

    public String getRemovePin() {
        return removePin;
    }

    public void setActionName (String actionName) {
        this.actionName = actionName;
    }

    public String getActionName() {
        return this.actionName;
    }

    /**
     * The PIN itself, sent under the key from getPinValue.
     */
    public void setPin (String pin) {
        this.pin = pin;
    }

    public String getPin() {
        return this.pin;
    }


}
