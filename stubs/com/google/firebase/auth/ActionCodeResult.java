/*
 * Stand-in for Firebase Authentication's ActionCodeResult: what a one-time code is for, and the
 * emails it names.
 */
package com.google.firebase.auth;

public class ActionCodeResult {
    public static final int PASSWORD_RESET = 0;
    public static final int VERIFY_EMAIL = 1;
    public static final int RECOVER_EMAIL = 2;
    /**
     * Firebase Authentication also defines ERROR as 3, which this stub leaves out.
     */
    public static final int SIGN_IN_WITH_EMAIL_LINK = 4;
    public static final int EMAIL = 0;
    public static final int FROM_EMAIL = 1;

    private final int operation;
    private final String email;
    private final String fromEmail;

    ActionCodeResult(int operation, String email, String fromEmail) {
        this.operation = operation;
        this.email = email;
        this.fromEmail = fromEmail;
    }

    public int getOperation() {
        return operation;
    }

    public String getData(int dataType) {
        return dataType == EMAIL ? email : dataType == FROM_EMAIL ? fromEmail : null;
    }
}
