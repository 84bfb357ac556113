/*
 * Launches a URI with a primary BrowserLauncher and tries a second launcher only when the primary
 * attempt completes with the NO_PROVIDERS_AVAILABLE error from CustomTabsBinding. Both launch
 * overloads share tryFallback, so the Activity and Fragment paths follow the same rule.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

public final class FallbackBrowserLauncher extends BrowserLauncher {

    public final BrowserLauncher primary;
    public final BrowserLauncher fallback;
    public final ExecutorService executorService;

    public FallbackBrowserLauncher(
        BrowserLauncher primary,
        BrowserLauncher fallback,
        ExecutorService executorService
    ) {
        this.primary = primary;
        this.fallback = fallback;
        this.executorService = executorService;
    }

    public static FallbackBrowserLauncher create(
        BrowserLauncher primary,
        BrowserLauncher fallback,
        ExecutorService executorService
    ) {
        return new FallbackBrowserLauncher(primary, fallback, executorService);
    }

    @Override
    @SuppressWarnings("unchecked")
    public CompletableFuture<Either<Error, LaunchSession>> launch(
        Activity activity,
        Uri uri
    ) {
        // The fallback is passed as a Supplier, so the fallback launcher is not invoked until the
        // primary future has completed with the matching error.
        return tryFallback(
            primary.launch(activity, uri),
            () -> fallback.launch(activity, uri)
        );
    }

    @Override
    @SuppressWarnings("unchecked")
    public CompletableFuture<Either<Error, LaunchSession>> launch(
        Fragment fragment,
        Uri uri
    ) {
        return tryFallback(
            primary.launch(fragment, uri),
            () -> fallback.launch(fragment, uri)
        );
    }

    private CompletableFuture<Either<Error, LaunchSession>> tryFallback(
        CompletableFuture<Either<Error, LaunchSession>> future,
        Supplier<CompletableFuture<Either<Error, LaunchSession>>> fallbackFuture
    ) {
        return FutureUtils.flatMap(future, it -> it.fold(
                e -> {
                    // The check uses identity, so only that exact constant triggers the fallback.
                    // Any other primary error is returned unchanged and the fallback is never
                    // launched.
                    if (e != CustomTabsBinding.NO_PROVIDERS_AVAILABLE) {
                        return FutureUtils.completedAsLeft(e);
                    }
                    // A fallback success passes through as right; a fallback failure is replaced
                    // by one Error naming both the primary and the fallback errors.
                    return FutureUtils.mapLeft(
                        fallbackFuture.get(),
                        // #Nls
                        fallbackError -> Error.of(
                            "Both browser launchers failed (primary=%s fallback=%s)",
                            e,
                            fallbackError
                        ),
                        executorService
                    );
                },
                FutureUtils::completedAsRight
            ),
            executorService
        );
    }
}
