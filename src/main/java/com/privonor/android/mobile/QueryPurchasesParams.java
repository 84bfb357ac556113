/*
 * Holds the one product type that a purchases query needs. Builder requires the type before build,
 * but the public constructor accepts any value, null included.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Class representing the parameters of a purchases query.
 */
public class QueryPurchasesParams {
    /**
     * Set once at construction; when the object comes from Builder.build it is never null.
     */
    public final String productType;

    public QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    /**
     * Returns the product type.
     *
     * @return a product type
     */
    @NonNull
    public String getProductType() {
        return productType;
    }

    /**
     * Constructs an empty instance of a builder for {@link QueryPurchasesParams}.
     *
     * @return empty builder instance
     */
    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Builder for {@link QueryPurchasesParams}.
     */
    public static final class Builder {
        public String productType;

        /**
         * Sets product type that needs to be queried.
         *
         * @param productType the product type (required)
         * @return builder instance
         */
        @NonNull
        public Builder setProductType(@NonNull String productType) {
            this.productType = productType;
            return this;
        }

        /**
         * Builds the instance of {@link QueryPurchasesParams}.
         *
         * @return params
         */
        @NonNull
        public QueryPurchasesParams build() {
            // Only null is rejected; the value is not checked against any list of known product
            // types.
            if (productType == null) {
                throw new IllegalArgumentException("Product type must be set!");
            }
            return new QueryPurchasesParams(productType);
        }
    }
}
