/*
 * Holds a checked list of products for a product details query. Product.Builder requires an id and
 * a type and rejects the first_party type. The outer Builder rejects a null or empty list, and a
 * list in which a product's type differs from the first product's type, unless that product is
 * play_pass_subs. Because of this, getProductType can take the first product's type as the type of
 * the whole query. The public constructors skip all of these checks.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Data class containing the parameters of a product details query.
 */
public final class QueryProductDetailsParams {
    /**
     * The list is kept exactly as passed in; when it comes from Builder.build it is never empty.
     */
    public final List<Product> productList;

    public QueryProductDetailsParams(List<Product> productList) {
        this.productList = productList;
    }

    /**
     * Returns product list.
     */
    public List<Product> getProductList() {
        return productList;
    }

    /**
     * Gets the type of the first product, shared by all products.
     *
     * @return type string
     */
    @NonNull
    public String getProductType() {
        // Reads element 0, so an empty list given straight to the constructor throws
        // IndexOutOfBoundsException here.
        return productList.get(0).getProductType();
    }

    /**
     * Constructs an empty instance of a builder for {@link QueryProductDetailsParams}.
     *
     * @return empty builder instance
     */
    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Product class represents the parameters to be passed inside
     * {@link QueryProductDetailsParams} object.
     */
    public static final class Product {
        public final String productId;
        public final String productType;

        public Product(@NonNull String productId, @NonNull String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        /**
         * Returns product id.
         */
        public String getProductId() {
            return productId;
        }

        /**
         * Returns product type.
         */
        @NonNull
        public String getProductType() {
            return productType;
        }

        @NonNull
        public static Builder newBuilder() {
            return new Builder();
        }

        @Override
        public int hashCode() {
            // Hashes the joined strings, so ("ab", "c") and ("a", "bc") get the same hash; equals
            // is not overridden, so two products compare equal only when they are the same object.
            return (productId + productType).hashCode();
        }

        public static final class Builder {
            /**
             * These fields are public and can be set without the setters; build still checks them.
             */
            public String productId;
            public String productType;

            public Builder() {}
            /**
             * Sets the product ID.
             *
             * @param productId product id.
             */
            @NonNull
            public Builder setProductId(@NonNull String productId) {
                this.productId = productId;
                return this;
            }
            /**
             * Sets the product type.
             *
             * @param productType product type.
             * @return builder
             */
            @NonNull
            public Builder setProductType(@NonNull String productType) {
                this.productType = productType;
                return this;
            }
            /**
             * Returns product.
             */
            @NonNull
            public Product build() {
                if (productId == null) {
                    throw new IllegalArgumentException("Product id must be provided.");
                }
                if (productType == null) {
                    throw new IllegalArgumentException("Product type must be provided.");
                }
                // This builder has no way to supply a serialized doc id, so first_party products
                // are always rejected.
                if (productType.equals("first_party")) {
                    throw new IllegalArgumentException(
                            "Serialized doc id must be provided for first party products.");
                }
                return new Product(productId, productType);
            }
        }
    }

    /**
     * Builder for {@link QueryProductDetailsParams}.
     */
    public static final class Builder {
        public List<Product> productList;

        public Builder() {}

        public Builder setProductList(List<Product> products) {
            this.productList = products;
            return this;
        }

        public QueryProductDetailsParams build() {
            if (productList == null || productList.isEmpty()) {
                throw new IllegalArgumentException("Product list cannot be empty.");
            }
            String firstProductType = productList.get(0).getProductType();
            // Becomes true when any product has a type other than the first product's type and is
            // not play_pass_subs. For example, [inapp, play_pass_subs] passes, while [inapp, subs]
            // throws.
            boolean hasMixedTypes =
                    productList.stream()
                            .anyMatch(p -> {
                                String productType = p.getProductType();
                                // Play Pass subscriptions can always be queried with other types.
                                return !productType.equals("play_pass_subs")
                                        && !productType.equals(firstProductType);
                            });
            if (hasMixedTypes) {
                throw new IllegalArgumentException("All products should be of the same product type.");
            }
            return new QueryProductDetailsParams(productList);
        }
    }
}
