/*
 * Immutable settings for an event query: a period plus optional limits on tick count and on
 * elapsed milliseconds, where any value of zero or less means no limit. The validating factories
 * return a left Error instead of throwing, while the constructor, create and the with-methods
 * accept any values. once() shares a single one-tick profile.
 */
package com.privonor.android.mobile;

@SuppressWarnings({
    "WeakerAccess",
    "SimplifiableIfStatement"
})
public final class EventQueryProfile {

    public final EventQueryPeriod period;
    public final long maxTickCount;
    public final long timeoutMillis;

    public EventQueryProfile(
        EventQueryPeriod period,
        long maxTickCount,
        long timeoutMillis
    ) {
        this.period = period;
        this.maxTickCount = maxTickCount;
        this.timeoutMillis = timeoutMillis;
    }

    @SuppressWarnings("UnusedReturnValue")
    public static Either<Error, EventQueryProfile> create(
        EventQueryPeriod period,
        long maxTickCount,
        long timeoutMillis
    ) {
        return Either.right(new EventQueryProfile(period, maxTickCount, timeoutMillis));
    }

    public static EventQueryProfile createInfinite(EventQueryPeriod period) {
        return new EventQueryProfile(period, -1, -1);
    }

    public static Either<Error, EventQueryProfile> createN(
        EventQueryPeriod period,
        long maxTickCount
    ) {
        // Rejects zero and negative counts, since those would read as unbounded: createN(p, 0) is
        // left, and createN(p, 3) is right with a timeout of -1.
        return Either.ofBoolean(
            maxTickCount > 0,
            // #Nls
            () -> Error.of("Maximum period count must be greater than 0"),
            () -> new EventQueryProfile(period, maxTickCount, -1)
        );
    }

    public static Either<Error, EventQueryProfile> createTimed(
        EventQueryPeriod period,
        long timeoutMillis
    ) {
        return Either.ofBoolean(
            timeoutMillis > 0,
            // #Nls
            () -> Error.of("Timeout must be greater than 0"),
            () -> new EventQueryProfile(period, -1, timeoutMillis)
        );
    }

    public static EventQueryProfile once() {
        return OnceProfileHolder.instance;
    }

    public long getMaxTickCount() {
        return maxTickCount;
    }

    public EventQueryPeriod getPeriod() {
        return period;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    // A profile is infinite only if neither limit is positive, so once(), with a tick count of 1,
    // is not.
    public boolean isInfinite() {
        // @formatter:off
        return maxTickCount <= 0
            && timeoutMillis <= 0;
        // @formatter:on
    }

    public EventQueryProfile withMaxTickCount(long maxTickCount) {
        return new EventQueryProfile(period, maxTickCount, timeoutMillis);
    }

    public EventQueryProfile withTimeoutMillis(long timeoutMillis) {
        return new EventQueryProfile(period, maxTickCount, timeoutMillis);
    }

    // The nested holder class is initialized by the JVM on first access, so the shared one-tick
    // instance is built lazily on the first once() call, and only once.
    private static final class OnceProfileHolder {

        @SuppressWarnings("FieldNamingConvention")
        public static final EventQueryProfile instance = new EventQueryProfile(
            EventQueryPeriod.one(),
            1,
            -1
        );
    }
}
