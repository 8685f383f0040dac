/*
 * Stand-in for the push SDK's connection error (the maker's MQTT push SDK is not available):
 * carries a reason code and the underlying cause.
 */
package com.itv.android.cpush;

public class CrystalOutException extends Exception {
    public static final int REASON_CONNECTION_LOST = 32109;

    private final int reasonCode;

    public CrystalOutException(int reasonCode, Throwable cause) {
        super("push connection error " + reasonCode, cause);
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
