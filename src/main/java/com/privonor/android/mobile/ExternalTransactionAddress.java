/*
 * Validates and holds an ISO 3166-1 alpha-2 country code together with an optional
 * administrative area, which becomes mandatory for codes in CODES_WITH_ADMINISTRATIVE_AREAS.
 * create reports each failure as a left Error rather than throwing.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

public final class ExternalTransactionAddress {

    public static final List<String> CODES_WITH_ADMINISTRATIVE_AREAS = SingletonLists.of(
        "IN"
    );

    public final String code;
    public final String administrativeArea;

    public ExternalTransactionAddress(String code, String administrativeArea) {
        this.code = code;
        this.administrativeArea = administrativeArea;
    }

    /**
     * After the code parses, the area check passes when the area is not required or is non-empty.
     * An empty string for a code that does not require an area is kept as given, and a null area
     * is stored as null.
     */
    public static Either<Error, ExternalTransactionAddress> create(
        String code,
        String administrativeArea
    ) {
        // A null or empty code, or one that is not an alpha-2 country code, yields the invalid-code
        // error; the area check runs only after a code is accepted.
        return Either.ofOptional(
                Optional.ofNullable(code)
                    .filter(it -> !TextUtils.isEmpty(it))
                    .filter(it -> Locale.getISOCountries(Locale.IsoCountryCode.PART1_ALPHA2).contains(it)),
                // #Nls
                () -> Error.of("Invalid external transaction address code (%s)", code)
            )
            .flatMapRight(it -> Either.ofBoolean(
                    !requiresAdministrativeArea(it) || !TextUtils.isEmpty(administrativeArea),
                    // #Nls
                    () -> Error.of("External transaction administrative area is required (country=%s)", it),
                    () -> Optional.ofNullable(administrativeArea)
                )
                .mapRight(a -> new ExternalTransactionAddress(
                    it,
                    a.orElse(null)
                ))
            );
    }

    /**
     * Compares by equality; any code outside the list, including null, returns false.
     */
    public static boolean requiresAdministrativeArea(String code) {
        // @formatter:off
        return CODES_WITH_ADMINISTRATIVE_AREAS.stream()
            .anyMatch(it -> it.equals(code));
        // @formatter:on
    }

    public Optional<String> getAdministrativeArea() {
        return Optional.ofNullable(administrativeArea);
    }

    public String getCode() {
        return code;
    }
}
