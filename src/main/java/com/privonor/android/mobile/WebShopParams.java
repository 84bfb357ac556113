/*
 * Holds the inputs of a webshop billing flow: the webshop URL, SKU, user ID, redirect URL and a
 * purchase-country choice. They are collected through a Builder whose build() requires the four
 * strings. build() rejects only nulls, so empty strings reach WebShop, which reports them as error
 * results.
 */
package com.privonor.android.mobile;

/**
 * A set of parameters for launching a webshop billing flow.
 */
@SuppressWarnings("unused")
public final class WebShopParams {

	/**
	 * Builder for WebShopParams
	 */
	@SuppressWarnings("unused")
	static public final class Builder {

		/**
		 * Creates Builder with webshopUrl, sku, userId and redirectUrl set to null; they are required. Optionally set purchaseCountry parameter
		 */
		public Builder() {

		}

		/**
		 * The four string fields start as null and must be set before build().
		 */
		public String webshopUrl = null;
		public String sku = null;
		public String userId = null;
		public String redirectUrl = null;
		/**
		 * The only optional field. It defaults to PurchaseCountry.forNone() and build() does not
		 * check it.
		 */
		public PurchaseCountry purchaseCountry = PurchaseCountry.forNone();


		/**
		 * Build new WebShopParams instance. webshopUrl, sku, userId and redirectUrl parameters must not be null
		 * @throws IllegalArgumentException when webshopUrl, sku, userId or redirectUrl are not set
		 */
		public WebShopParams build() throws IllegalArgumentException {
			// The checks stop at the first missing field, in the order webshopUrl, sku, userId,
			// redirectUrl, and the message names that field.
			if (webshopUrl == null) {
				throw new IllegalArgumentException("webshopUrl is required");
			}

			if (sku == null) {
				throw new IllegalArgumentException("sku is required");
			}

			if (userId == null) {
				throw new IllegalArgumentException("userId is required");
			}

			if (redirectUrl == null) {
				throw new IllegalArgumentException("redirectUrl is required");
			}

			return new WebShopParams(webshopUrl, sku, userId, redirectUrl, purchaseCountry);
		}

		public Builder setPurchaseCountry(PurchaseCountry purchaseCountry) {
			this.purchaseCountry = purchaseCountry;
			return this;
		}

		public Builder setRedirectUrl(String redirectUrl) {
			this.redirectUrl = redirectUrl;
			return this;
		}

		public Builder setSku(String sku) {
			this.sku = sku;
			return this;
		}

		public Builder setUserId(String userId) {
			this.userId = userId;
			return this;
		}

		public Builder setWebshopUrl(String webshopUrl) {
			this.webshopUrl = webshopUrl;
			return this;
		}
	}

	/**
	 * Creates new WebShopParams Builder with webshopUrl, sku, userId and redirectUrl set to null; they are required. Optionally set purchaseCountry parameter
	 */
	public static Builder newBuilder() {
		return new Builder();
	}

	public final String webshopUrl;
	public final String sku;
	public final String userId;
	public final String redirectUrl;

	public final PurchaseCountry purchaseCountry;

	public WebShopParams(String webshopUrl, String sku, String userId, String redirectUrl, PurchaseCountry purchaseCountry) {
		this.webshopUrl = webshopUrl;
		this.sku = sku;
		this.userId = userId;
		this.redirectUrl = redirectUrl;
		this.purchaseCountry = purchaseCountry;
	}

	public PurchaseCountry getPurchaseCountry() {
		return purchaseCountry;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public String getSku() {
		return sku;
	}

	public String getUserId() {
		return userId;
	}

	public String getWebshopUrl() {
		return webshopUrl;
	}
}
