/*
 * Starts a webshop purchase by opening the webshop URL with query parameters for the user, SKU,
 * redirect URL, a fixed utm_content value and an optional purchase country. Parameters are checked
 * first, and the first empty one becomes an error result. The result is always delivered to the
 * callback on the main thread, never returned.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * Helper class for launching webshop billing flows
 */
public final class WebShop {

	/**
	 * Interface for [launchBillingFlow] callback
	 */
	public interface ILaunchBillingFlowCallback {

		void onLaunchBillingFlow(Either<Error, Void> result);
	}

	/**
	 * Launches webshop billing flow with required parameters
	 * @param context A context
	 * @param webshopUrl A URL to launch billing flow
	 * @param sku SKU of the item to purchase
	 * @param userId The ID of the user who is making the purchase
	 * @param redirectUrl A URL to which the user will be redirected after purchase
	 * @param callback Callback on operation result
	 */
	@SuppressWarnings("unused")
	public static void launchBillingFlow(Context context, String webshopUrl, String sku, String userId, String redirectUrl, ILaunchBillingFlowCallback callback) {
		// build() runs before any validation, so a null argument throws IllegalArgumentException
		// from this call instead of reaching the callback. Empty strings pass build() and are
		// reported through the callback.
		launchBillingFlow(context, WebShopParams.newBuilder()
			.setWebshopUrl(webshopUrl)
			.setSku(sku)
			.setUserId(userId)
			.setRedirectUrl(redirectUrl)
			.build(), callback);
	}

	/**
	 * Launches webshop billing flow with required parameters
	 * @param context A context
	 * @param params Parameters for billing flow
	 * @param callback Callback on operation result
	 */
	@SuppressWarnings("unused")
	public static void launchBillingFlow(Context context, WebShopParams params, ILaunchBillingFlowCallback callback) {
		CompletableFuture<Either<Error, Void>> resultFuture = new CompletableFuture<>();

		// The checks run in a fixed order, and only the first empty field is reported. For
		// example, an empty SKU together with an empty user ID yields "Webshop SKU is invalid".
		if (TextUtils.isEmpty(params.getWebshopUrl())) {
			FutureUtils.completeAsError(resultFuture, "Webshop URL is invalid");
		} else if (TextUtils.isEmpty(params.getSku())) {
			FutureUtils.completeAsError(resultFuture, "Webshop SKU is invalid");
		} else if (TextUtils.isEmpty(params.getUserId())) {
			FutureUtils.completeAsError(resultFuture, "Webshop user ID is invalid");
		} else if (TextUtils.isEmpty(params.getRedirectUrl())) {
			FutureUtils.completeAsError(resultFuture, "Webshop redirect URL is invalid");
		} else {
			try {
				// Arrays.asList accepts the null that an absent purchase country produces. The
				// stream filter below drops it, so the URL then carries four parameters.
				List<WebUtils.QueryParam> options = Arrays.asList(
						WebUtils.QueryParam.of("user-id", params.getUserId()),
						WebUtils.QueryParam.of("purchase-sku", params.getSku()),
						WebUtils.QueryParam.of("redirect-url", params.getRedirectUrl()),
						WebUtils.QueryParam.of("utm_content", "buy_button"),
						resolvePurchaseCountryQueryParam(params.getPurchaseCountry()).orElse(null)
				);

				resultFuture.complete(
					WebUtils.openUrl(
						context,
						params.getWebshopUrl(), options.stream().filter(Objects::nonNull).collect(Collectors.toList())
					)
				);
			} catch (Exception ex) {
				FutureUtils.completeAsLeft(
					resultFuture,
					Error.of(
						ex,
						"Failed to launch a webshop billing flow (url=%s sku=%s userId=%s redirectUrl=%s)",
						params.getWebshopUrl(),
						params.getSku(),
						params.getUserId(),
						params.getRedirectUrl()
					)
				);
			}
		}

		// Every branch above completes resultFuture synchronously, so the callback is always
		// scheduled on the main thread.
		FutureUtils.ifCompleted(resultFuture, result -> MainThreadScheduler.schedule(() -> callback.onLaunchBillingFlow(result)));
	}

	public static Optional<WebUtils.QueryParam> resolvePurchaseCountryQueryParam(PurchaseCountry purchaseCountry) {
		// The first fold case gives no parameter, the second uses LocaleInfo.getDefault() and the
		// third uses the value's own locale info. The locale's country code becomes
		// purchase-country, for example a locale with country "DE" gives purchase-country=DE. An
		// empty country gives no parameter.
		return purchaseCountry.fold(
			Optional::empty,
			() -> Optional.of(LocaleInfo.getDefault()),
			value -> Optional.of(value.getLocaleInfo())
		).flatMap(
			value -> NonEmptyString.of(value.getLocale().getCountry()).map(value1 -> WebUtils.QueryParam.of("purchase-country", value1.getString()))
		);
	}
}
