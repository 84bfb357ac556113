/*
 * Carries the purchase token for a purchase validation, built through a Builder that requires the
 * token.
 */
package com.privonor.android.mobile;

/**
 * Parameters for purchase validation
 */
public final class ValidateParams {

	/**
	 * Builder for ValidateParams
	 */
	@SuppressWarnings("unused")
	static public final class Builder {

		/**
		 * Stays null until set; build() rejects null.
		 */
		public String purchaseToken;

		public Builder() {

		}

		public ValidateParams build() {
			// Only null is rejected; an empty string passes and is stored as given. The builder
			// can be reused after build().
			if (purchaseToken == null) {
				throw new IllegalArgumentException("Purchase token is required to build ValidateParams");
			}
			return new ValidateParams(purchaseToken);
		}

		public Builder setPurchaseToken(String purchaseToken) {
			this.purchaseToken = purchaseToken;
			return this;
		}
	}

	/**
	 * Creates new ValidateParams Builder with all params set to default. Set purchaseToken parameter - it is required
	 */
	public static Builder newBuilder() {
		return new Builder();
	}

	public final String purchaseToken;

	public ValidateParams(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	@SuppressWarnings("unused")
	public String getPurchaseToken() {
		return purchaseToken;
	}
}
