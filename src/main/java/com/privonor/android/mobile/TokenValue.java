/*
 * Wraps a token string with an optional caller-supplied expiry time. Construction from a raw
 * string rejects empty input as an error instead of throwing. The expiry comes from the custom
 * value first, otherwise from decoding the token as a JWT, with a cache used when given.
 */
package com.privonor.android.mobile;

import java.util.Optional;

public final class TokenValue {

	public static Either<Error, TokenValue> of(String source) {
		return of(source, null);
	}

	/**
	 * An empty or invalid string becomes a Left error. Otherwise the value is wrapped with the
	 * given expiry, which may be null.
	 */
	public static Either<Error, TokenValue> of(String source, ExpiryTime customExpiryTime) {
		return Either
			.ofOptional(NonEmptyString.of(source), () -> Error.of("The provided string is either empty or invalid."))
			.mapRight(value -> TokenValue.of(value, customExpiryTime));
	}

	public static TokenValue of(NonEmptyString source) {
		return TokenValue.of(source, null);
	}

	public static TokenValue of(NonEmptyString source, ExpiryTime customExpiryTime) {
		return new TokenValue(source.toString(), customExpiryTime);
	}

	public final String token;
	public final ExpiryTime customExpiryTime;

	public TokenValue(String token, ExpiryTime customExpiryTime) {
		this.token = token;
		this.customExpiryTime = customExpiryTime;
	}

	Either<Error, DecodedJWT> decode(JWTCache cache) {
		return cache.decode(token);
	}

	public Optional<ExpiryTime> getCustomExpiryTime() {
		return Optional.ofNullable(customExpiryTime);
	}

	/**
	 * A custom expiry wins. Otherwise the token is decoded through the cache if non-null, or
	 * parsed directly. A decode error is logged (only when DEBUG logging is allowed) and yields an
	 * empty Optional.
	 */
	Optional<ExpiryTime> getExpiryTime(JWTCache cache) {
		return OptionalUtils.or(
			getCustomExpiryTime(),
			() -> {
				Either<Error, DecodedJWT> decodedTokenEither = OptionalUtils.fold(
					Optional.ofNullable(cache),
					value -> value.decode(token),
					() -> DecodedJWT.parse(token)
				);
				return decodedTokenEither.fold(
					value -> {
						if (Logger.isAllowed(LogLevel.DEBUG)) {
							Logger.warnD("Failed to decode a JWT: %s", value);
						}
						return Optional.empty();
					},
					DecodedJWT::getExpiryTime
				);
			}
		);
	}

	boolean isExpired(JWTCache cache) {
		// The resolved expiry, possibly empty, is tested with ExpiryTime::isExpired through
		// OptionalUtils.contains.
		return OptionalUtils.contains(getExpiryTime(cache), ExpiryTime::isExpired);
	}

	@Override
	public String toString() {
		return token;
	}

	/**
	 * Returns a new instance with the same token. Passing null drops the custom expiry, so
	 * decoding is used again.
	 */
	public TokenValue withCustomExpiryTime(ExpiryTime customExpiryTime) {
		return new TokenValue(token, customExpiryTime);
	}
}
