/*
 * Sorts failures into RECOVERABLE, which is worth retrying, and ABSOLUTE. HTTP status codes and
 * throwables are classified by separate methods. classifyThrowable stores a throwable together
 * with its fromThrowable verdict in an immutable Classified holder.
 */
package com.privonor.android.mobile;

import java.io.IOException;

public enum Recoverability {
    /**
     * Represents the fact that this is (should be) a recoverable error (otherwise retryable!).
     */
    RECOVERABLE,

    /**
     * Represents the fact that we do NOT want to try to recover the situation.
     */
    ABSOLUTE;

    /**
     * Class returned by {@link #classifyThrowable} wrapping a {@link Throwable} and its
     * {@link Recoverability} classification.
     */
    static final class Classified {
        public final Throwable throwable;
        public final Recoverability recoverability;

        public Classified(final Throwable throwable, final Recoverability recoverability) {
            this.throwable = throwable;
            this.recoverability = recoverability;
        }

        Throwable getThrowable() {
            return this.throwable;
        }

        Recoverability getRecoverability() {
            return this.recoverability;
        }
    }

    /**
     * Determines the recoverability for this HTTP status code.
     *
     * By default, returns {@link #ABSOLUTE}, except in the cases of pre-determined transient errors
     * of 408, 429, 500/599.
     */
    public static Recoverability fromHttpStatus(final int code) {
        // Every code except 408 and 429 goes to the default branch, and codes from 500 to 599 fall
        // through into the RECOVERABLE return. For example, 503 gives RECOVERABLE, 404 gives
        // ABSOLUTE and 408 gives RECOVERABLE.
        switch (code) {
            default:
                if (code < 500 || code > 599) return ABSOLUTE;
                /* fall=through */
                //noinspection fallthrough
            case 408:
            case 429:
                return RECOVERABLE;
        }
    }

    /**
     * Determines the recoverability for this {@link Throwable}.
     *
     * By default, returns {@link #ABSOLUTE}, except in the cases of {@link IOException}s, which
     * are deemed {@link #RECOVERABLE}.
     */
    public static Recoverability fromThrowable(final Throwable throwable) {
        // instanceof also matches subclasses of IOException, and it is false for null, so a null
        // throwable gives ABSOLUTE.
        return throwable instanceof IOException ? RECOVERABLE : ABSOLUTE;
    }

    /**
     * Returns a POJO that wraps the supplied {@link Throwable}, along with its {@link Recoverability}
     * classification.
     */
    public static Classified classifyThrowable(final Throwable throwable) {
        return new Classified(throwable, fromThrowable(throwable));
    }
}
