/*
 * Launches a URL in a Custom Tab in three stages: bind a provider, open a trampoline ProxyActivity
 * on the main thread, then launch the tab from that trampoline. Only one launch may be in flight
 * per instance. currentAttempt is the shared slot, guarded by currentAttemptLock, and every
 * failure path clears it only if it still holds the same Attempt. Each Attempt carries three
 * futures: resultFuture resolves with a LaunchSession or an Error, openedFuture completes when the
 * provider reports the tab shown, and closedFuture completes on close. Bind results are handled on
 * executorService, while trampoline and tab work is scheduled on the main thread.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Opens a URL in a Custom Tab.
 */
public final class CustomTabsLauncher extends BrowserLauncher {

    public final CustomTabsBinding binding;
    public final CustomTabsLauncherConfig config;
    public final ExecutorService executorService;
    /**
     * Built once in the constructor so that every bind call carries the launcher's own navigation
     * listener after the caller's listeners; onNavigationEvent relies on it to learn when the tab
     * is shown.
     */
    public final CustomTabsBinding.BindParams effectiveBindParams;
    /**
     * The single in-flight Attempt, or null when idle; it is read and written only while holding
     * currentAttemptLock.
     */
    public Attempt currentAttempt;

    public final Object currentAttemptLock = new Object();

    public CustomTabsLauncher(CustomTabsBinding binding, CustomTabsLauncherConfig config, ExecutorService executorService) {
        this.binding = binding;
        this.config = config;
        this.executorService = executorService;
        effectiveBindParams = buildEffectiveBindParams(config.getBindParams(), this::onNavigationEvent);
    }

    @Override
    public CompletableFuture<Either<Error, LaunchSession>> launch(Activity activity, Uri url) {
        // The futures are created before taking the lock; if the launch is rejected they are
        // simply dropped.
        Attempt attempt = new Attempt(
                FutureUtils.deferred(),
                FutureUtils.deferred(),
                FutureUtils.deferred()
        );
        // Reserve the single-flight slot synchronously so a second launch() immediately rejects.
        synchronized (currentAttemptLock) {
            if (currentAttempt != null) {
                Logger.warnD("[CustomTabsLauncher] launch() rejected (cause=another launch in flight)");
                return FutureUtils.completedAsLeft(Error.of("Another launch is already in flight on this launcher"));
            }
            // No other launch is in flight, register this one before binding
            currentAttempt = attempt;
        }

        Logger.debug("[CustomTabsLauncher] launch() reserved (url_scheme=%s)", url.getScheme());

        // Bind, then handle the result on the executor
        FutureUtils.ifCompleted(
                binding.bind(effectiveBindParams),
                bindingEither -> bindingEither.voidFold(
                        error -> handleBindFailed(attempt, error),
                        providerInfo -> MainThreadScheduler.schedule(
                                () -> openProxyAndLaunch(activity, url, providerInfo, attempt)
                        )
                ),
                executorService
        );

        // Completed later by handleBindFailed, launchOnProxy, the catch in openProxyAndLaunch or
        // handleProxyClosed, whichever resolves it first.
        return attempt.resultFuture;
    }

    @Override
    public CompletableFuture<Either<Error, LaunchSession>> launch(Fragment fragment, Uri url) {
        final FragmentActivity activity;
        // requireActivity throws IllegalStateException for a detached fragment; that becomes a
        // Left result instead of propagating, and no slot is reserved.
        try {
            activity = fragment.requireActivity();
        } catch (IllegalStateException e) {
            return FutureUtils.completedAsLeft(Error.of(e, "Fragment is not attached to an Activity"));
        }
        return launch(activity, url);
    }

    /**
     * Backs the LaunchSession close action. The isDone check makes repeated calls no-ops.
     * closedFuture is completed before finishing, so onNavigationEvent stops marking the tab
     * opened. finish is posted to the main thread, and currentAttempt is not cleared here.
     */
    private void closeAttempt(Attempt attempt, Activity activity) {
        if (!attempt.closedFuture.isDone()) {
            Logger.debug("[CustomTabsLauncher] Close requested; finishing trampoline");
            attempt.closedFuture.complete(Unit.getInstance());
            MainThreadScheduler.schedule(activity::finish);
        }
    }

    public static CustomTabsLauncher create(CustomTabsBinding binding,
                                            CustomTabsLauncherConfig config,
                                            ExecutorService executorService) {
        return new CustomTabsLauncher(binding, config, executorService);
    }

    /**
     * Runs on executorService after a failed bind. The slot is released only if it still belongs
     * to this attempt, so it never clears a slot held by another attempt.
     */
    private void handleBindFailed(Attempt attempt, Error e) {
        Logger.warnD("[CustomTabsLauncher] Bind failed (cause=%s)", e);
        synchronized (currentAttemptLock) {
            if (currentAttempt == attempt) {
                currentAttempt = null;
            }
        }
        // keep NO_PROVIDERS_AVAILABLE as the global constant
        Error result = e == CustomTabsBinding.NO_PROVIDERS_AVAILABLE
                ? e
                : Error.of("Failed to bind a Custom Tabs provider (cause=%s)", e);
        FutureUtils.completeAsLeft(attempt.resultFuture, result);
    }

    /**
     * Invoked from the trampoline's close callback, whether the launch succeeded, failed or never
     * happened. closedFuture is completed inside the lock, so onNavigationEvent, which checks
     * closedFuture under the same lock, can never complete openedFuture afterwards.
     */
    private void handleProxyClosed(Attempt attempt) {
        synchronized (currentAttemptLock) {
            if (currentAttempt == attempt) {
                currentAttempt = null;
            }
            if (!attempt.closedFuture.isDone()) {
                attempt.closedFuture.complete(Unit.getInstance());
            }
        }
        // If `launchOnProxy` already resolved the launch with the LaunchSession, resultFuture
        // is done; this is the common success path (trampoline closes behind the visible sheet).
        // Only closes before the launch was resolved reach here.
        if (!attempt.resultFuture.isDone()) {
            Logger.warnD("[CustomTabsLauncher] Trampoline closed before the Custom Tab launched");
            FutureUtils.completeAsLeft(
                    attempt.resultFuture,
                    Error.of("Trampoline activity closed before the Custom Tab launched")
            );
        }
    }

    /**
     * Runs once the trampoline reports it is open, with the trampoline as the launching activity.
     * On success the result resolves with a LaunchSession while currentAttempt stays reserved, so
     * further launches are rejected until the trampoline closes.
     */
    private void launchOnProxy(Activity activity,
                               Uri url,
                               CustomTabsBinding.BoundProvider providerInfo,
                               Attempt attempt) {
        CustomTabsIntent customTabsIntent = buildCustomTabsIntent(providerInfo.getSession());
        // Pins the intent to the bound provider's package, so the tab opens in the same browser
        // the session was bound to rather than in another handler.
        customTabsIntent.intent.setPackage(providerInfo.getProvider().toString());

        try {
            launchCustomTabUrl(customTabsIntent, activity, url);
        } catch (ActivityNotFoundException e) {
            Logger.warnD(e, "[CustomTabsLauncher] Failed to launch the Custom Tab (provider=%s)", providerInfo.getProvider());
            // The steps run in this order: release the slot, fail the result, finish the
            // trampoline. If the close callback then reaches handleProxyClosed, the result is
            // already done and no second error is set.
            synchronized (currentAttemptLock) {
                if (currentAttempt == attempt) {
                    currentAttempt = null;
                }
            }
            FutureUtils.completeAsLeft(attempt.resultFuture, Error.of(e, "Failed to launch the Custom Tab"));
            activity.finish();
            return;
        }

        // The close action runs closeAttempt against the trampoline. openedFuture and closedFuture
        // are the same instances that onNavigationEvent and handleProxyClosed complete.
        LaunchSession session = LaunchSession.of(
                attempt.openedFuture,
                attempt.closedFuture,
                () -> closeAttempt(attempt, activity)
        );

        FutureUtils.completeAsRight(attempt.resultFuture, session);
    }

    /**
     * Receives every event through effectiveBindParams but acts only on Shown. It targets whatever
     * attempt is current, completes openedFuture at most once, and never does so after
     * closedFuture is done.
     */
    private void onNavigationEvent(CustomTabsNavigationEvent event) {
        if (!(event instanceof CustomTabsNavigationEvent.Shown)) {
            return;
        }
        synchronized (currentAttemptLock) {
            Attempt attempt = currentAttempt;
            // If the attempt is already closed don't complete openedFuture
            if (attempt != null && !attempt.closedFuture.isDone() && !attempt.openedFuture.isDone()) {
                attempt.openedFuture.complete(Unit.getInstance());
            }
        }
    }

    /**
     * Scheduled on the main thread after a successful bind. Any exception from opening the
     * trampoline releases the slot and fails the result; otherwise the listener drives the rest
     * through launchOnProxy and handleProxyClosed.
     */
    private void openProxyAndLaunch(Activity activity,
                                    Uri url,
                                    CustomTabsBinding.BoundProvider providerInfo,
                                    Attempt attempt) {
        try {
            ProxyActivity.open(activity, new ProxyActivity.IListener() {
                @Override
                public void onProxyActivityOpened(Activity proxyActivity) {
                    launchOnProxy(proxyActivity, url, providerInfo, attempt);
                }

                @Override
                public void onProxyActivityClosed(ProxyActivity.Result result) {
                    handleProxyClosed(attempt);
                }
            });
        } catch (Exception e) {
            Logger.warnD(e, "[CustomTabsLauncher] Failed to open the trampoline activity");
            synchronized (currentAttemptLock) {
                if (currentAttempt == attempt) {
                    currentAttempt = null;
                }
            }
            FutureUtils.completeAsLeft(attempt.resultFuture, Error.of(e, "Failed to open the trampoline activity"));
        }
    }

    /**
     * Per-launch state.
     */
    private static final class Attempt {

        public final CompletableFuture<Either<Error, LaunchSession>> resultFuture;
        public final CompletableFuture<Unit> openedFuture;
        /**
         * Completed by closeAttempt or handleProxyClosed, whichever comes first; once done it also
         * stops openedFuture from completing.
         */
        public final CompletableFuture<Unit> closedFuture;

        public Attempt(CompletableFuture<Either<Error, LaunchSession>> resultFuture,
                CompletableFuture<Unit> openedFuture,
                CompletableFuture<Unit> closedFuture) {
            this.resultFuture = resultFuture;
            this.openedFuture = openedFuture;
            this.closedFuture = closedFuture;
        }
    }

    /**
     * Builds bind params whose listener set starts from the caller's params and ends with the
     * launcher's `onNavigationEvent`. Caller listeners fire first.
     */
    public static CustomTabsBinding.BindParams buildEffectiveBindParams(CustomTabsBinding.BindParams bindParams,
                                                                        CustomTabsBinding.INavigationEventListener launcherListener) {
        CustomTabsBinding.BindParams.Builder builder = CustomTabsBinding.BindParams.newBuilder();
        for (CustomTabsBinding.INavigationEventListener existing : bindParams.getNavigationEventListeners()) {
            builder.addNavigationEventListener(existing);
        }
        builder.addNavigationEventListener(launcherListener);
        // The timeout is copied unchanged. With caller listeners A and B, the result fires A, then
        // B, then launcherListener.
        builder.setTimeoutMillis(bindParams.getTimeoutMillis());
        return builder.build();
    }

    private CustomTabsIntent buildCustomTabsIntent(CustomTabsSession customTabsSession) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(customTabsSession);

        // Colour params are set only when at least one colour is configured; with just a toolbar
        // colour, the navigation bar colour stays unset.
        if (config.getToolbarColor().isPresent() || config.getNavigationBarColor().isPresent()) {
            CustomTabColorSchemeParams.Builder colorBuilder = new CustomTabColorSchemeParams.Builder();
            config.getToolbarColor().ifPresent(colorBuilder::setToolbarColor);
            config.getNavigationBarColor().ifPresent(colorBuilder::setNavigationBarColor);
            builder.setDefaultColorSchemeParams(colorBuilder.build());
        }

        // Sharing is set explicitly either way, so the provider's own default share state is never
        // used.
        builder.setShareState(config.isShareEnabled()
                ? CustomTabsIntent.SHARE_STATE_ON
                : CustomTabsIntent.SHARE_STATE_OFF);

        return builder.build();
    }

    /**
     * Public static wrapper around CustomTabsIntent.launchUrl that logs the call before launching.
     * An ActivityNotFoundException from launchUrl propagates to launchOnProxy's catch.
     */
    public static void launchCustomTabUrl(CustomTabsIntent communicator, Context context, Uri calledIn) {
        com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/browser/customtabs/CustomTabsIntent;->launchUrl(Landroid/content/Context;Landroid/net/Uri;)V");
        // A null Uri returns without launching or throwing, so the caller sees no error.
        if (calledIn == (android.net.Uri) null) {
            return;
        }

        communicator.launchUrl(context, calledIn);
    }
}
