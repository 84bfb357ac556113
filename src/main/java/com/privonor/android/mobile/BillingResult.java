/*
 * Carries a response code, a debug message and a recoverability flag for one billing operation,
 * with helpers to create and classify it. The create overloads end either in the Builder, which
 * fixes recoverability to ABSOLUTE, or in the constructor with an explicit value. isSuccessful and
 * isRecoverable compare the code against the two static lists.
 */
package com.privonor.android.mobile;

import java.util.List;

/**
 * Represents the result of a billing operation.
 */
public final class BillingResult {

    /**
     * Response codes that are treated as recoverable.
     */
    public static final List<Integer> RECOVERABLE_RESPONSE_CODES = PairListFactory.of(-1, 12);

    /**
     * Response codes that are treated as successful.
     */
    public static final List<Integer> SUCCESSFUL_RESPONSE_CODES = SingletonListFactory.of(0);

    /**
     * Combined with RECOVERABLE_RESPONSE_CODES in isRecoverable; ABSOLUTE alone does not make a
     * result non-recoverable when its code is in that list.
     */
    public final Recoverability recoverability;

    @BillingClient.BillingResponseCode
    public final int responseCode;

    public final String debugMessage;

    public BillingResult(@BillingClient.BillingResponseCode int responseCode, String debugMessage,
                  Recoverability recoverability) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
        this.recoverability = recoverability;
    }

    /**
     * Construct a new {@link BillingResult} instance.
     */
    public static BillingResult create(int responseCode, String debugMessage) {
        // Goes through the Builder, so the result always has Recoverability.ABSOLUTE.
        return BillingResult.newBuilder()
                .setResponseCode(responseCode)
                .setDebugMessage(debugMessage)
                .build();
    }

    public static BillingResult create(
            @BillingClient.BillingResponseCode int responseCode,
            String debugMessage,
            Recoverability recoverability) {
        return new BillingResult(responseCode, debugMessage, recoverability);
    }

    public static BillingResult create(
            @BillingClient.BillingResponseCode int responseCode,
            String debugMessage, Object... messageArgs) {
        // Formats messageArgs into debugMessage first; a call with only two arguments resolves to
        // the non-varargs overload instead.
        return create(responseCode, StringUtils.format(debugMessage, messageArgs));
    }

    public static BillingResult create(
            @BillingClient.BillingResponseCode int responseCode,
            String debugMessage, Throwable e) {
        // A null Throwable leaves the message as is; otherwise the Throwable's toString is
        // appended after a colon and a line break, and the result is again ABSOLUTE.
        return create(responseCode, StringUtils
                .format("%s%s", debugMessage, e == null ? "" : ":\n" + e));
    }

    /**
     * Returns BillingResult instance to notify that operation is failed due to wrong connection state
     * detected.
     */
    public static BillingResult forWrongState(String callerName, String targetStateName, IBillingConnectionState currentState) {
        // Always uses response code 6 with ABSOLUTE recoverability; the message begins with the
        // caller's name.
        return BillingResult.create(6,
                MiscUtils.buildWrongConnectionStateErrorMessage(callerName + ": Failed due to the", targetStateName, currentState));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    @BillingClient.BillingResponseCode
    public int getResponseCode() {
        return responseCode;
    }

    public boolean isAnyOf(List<Integer> billingResponseCodes) {
        // Each Integer is unboxed before ==, so values, not references, are compared.
        return billingResponseCodes.stream()
                .anyMatch(e -> e == getResponseCode());
    }

    public boolean isRecoverable() {
        // Either condition suffices: a result created with code 12 through create(int, String) is
        // recoverable despite ABSOLUTE.
        return recoverability == Recoverability.RECOVERABLE || isAnyOf(RECOVERABLE_RESPONSE_CODES);
    }

    public boolean isSuccessful() {
        return isAnyOf(SUCCESSFUL_RESPONSE_CODES);
    }

    @Override
    public String toString() {
        String responseCodeString = ResponseCode.fromResponseCode(responseCode).toString();
        return "Response Code: " + responseCodeString + ", Debug Message: " + debugMessage;
    }

    public static final class Builder {
        /**
         * Defaults to an empty message and code 0, and 0 is in SUCCESSFUL_RESPONSE_CODES, so a
         * Builder built without setResponseCode reports isSuccessful() as true.
         */
        public String debugMessage = "";
        @BillingClient.BillingResponseCode
        public int responseCode;

        public Builder() {
        }

        public BillingResult build() {
            return new BillingResult(this.responseCode, this.debugMessage, Recoverability.ABSOLUTE);
        }

        public Builder setDebugMessage(String debugMessage) {
            this.debugMessage = debugMessage;
            return this;
        }

        public Builder setResponseCode(@BillingClient.BillingResponseCode int responseCode) {
            this.responseCode = responseCode;
            return this;
        }
    }

}
