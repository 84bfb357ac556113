/*
 * Models a purchase country choice as one of three cases: none, default, or a custom LocaleInfo.
 * forNone and forDefault return shared instances and forCustom wraps the given locale. fold picks
 * the matching callback, so callers can handle all three cases in one expression.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Purchase country selection.
 */
public abstract class PurchaseCountry {
    public PurchaseCountry() {}

    /**
     * No purchase country selection requested.
     */
    public static PurchaseCountry forNone() {
        return None.getInstance();
    }

    /**
     * Default purchase country selection requested.
     */
    public static PurchaseCountry forDefault() {
        return Default.getInstance();
    }

    /**
     * Custom purchase country preference.
     *
     * @param localeInfo Locale info.
     */
    public static PurchaseCountry forCustom(@NonNull LocaleInfo localeInfo) {
        return new Custom(localeInfo);
    }

    <T> T fold(Supplier<T> onNone, Supplier<T> onDefault,
               Function<Custom, T> onCustom) {
        // Tests for None first, then Default, and casts anything else to Custom; for example,
        // forCustom(x).fold(a, b, c) calls c with the Custom holding x.
        return this instanceof None ? onNone.get() :
                this instanceof Default ? onDefault.get() :
                        onCustom.apply((Custom)this);
    }

    /**
     * No purchase country selection requested.
     */
    public final static class None extends PurchaseCountry {
        /**
         * The constructor is public, so fold compares by type rather than with this instance; a
         * new None() still selects onNone.
         */
        public static final None INSTANCE = new None();
        public None() {}

        public static None getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Default purchase country selection requested.
     */
    public final static class Default extends PurchaseCountry {
        public static final Default INSTANCE = new Default();
        public Default() {}

        public static Default getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Custom purchase country preference.
     */
    public final static class Custom extends PurchaseCountry {
        public final LocaleInfo localeInfo;

        public Custom(LocaleInfo localeInfo) {
            this.localeInfo = localeInfo;
        }

        /**
         * Returns the locale info captured.
         */
        public LocaleInfo getLocaleInfo() {
            return localeInfo;
        }
    }
}
