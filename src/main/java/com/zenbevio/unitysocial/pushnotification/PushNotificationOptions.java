/*
 * An immutable pair of push settings built through the nested Builder: builder() returns a fresh
 * Builder, its setters chain, and build() copies the current values into a new instance. Any value
 * never set stays null.
 */
package com.zenbevio.unitysocial.pushnotification;

import com.zenbevio.unitysocial.internal.annotations.Keep;

/** The push notification settings given at initialization: the push backend and its sender id. */
@Keep
public class PushNotificationOptions {
    private final String mBackend;
    private final String mSenderId;

    /**
     * Private, so instances come only from Builder.build.
     */
    private PushNotificationOptions(String backend, String senderId) {
        mBackend = backend;
        mSenderId = senderId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getBackend() {
        return mBackend;
    }

    public String getSenderId() {
        return mSenderId;
    }

    @Keep
    public static class Builder {
        private String mBackend;
        private String mSenderId;

        public Builder setBackend(String backend) {
            mBackend = backend;
            return this;
        }

        public Builder setSenderId(String senderId) {
            mSenderId = senderId;
            return this;
        }

        /**
         * Each call makes a new instance from the current values, so one Builder can produce
         * several option objects.
         */
        public PushNotificationOptions build() {
            return new PushNotificationOptions(mBackend, mSenderId);
        }
    }
}
