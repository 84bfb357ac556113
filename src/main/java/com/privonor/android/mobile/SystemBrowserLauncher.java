/*
 * Opens a URL in an external browser through the ProxyActivity trampoline and lets each launcher
 * run only one attempt at a time. launch() reserves the gate under currentAttemptLock and then
 * opens the proxy on the main thread. The proxy's opened callback fires the browser intent and
 * completes the result with a LaunchSession built from the attempt's futures. The proxy's closed
 * callback releases the gate and then either fails the result or arms the close timer. Every
 * release clears currentAttempt only while it still holds the same attempt, so a newer reservation
 * is never dropped.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * [SystemBrowserLauncher] opens the URL in the system browser through [ProxyActivity].
 *
 * It supports one in-flight attempt at a time. If `launch()` is called while another attempt is
 * still active, the new call is rejected synchronously.
 */
public final class SystemBrowserLauncher extends BrowserLauncher {

	/**
	 * Holds the three futures of one launch. resultFuture gets an error or a session exactly once.
	 * openedFuture completes after the browser intent starts, and closedFuture on a close request
	 * or a timer. Instances are compared by identity against currentAttempt.
	 */
	private static final class Attempt {
		public final CompletableFuture<Either<Error, LaunchSession>> resultFuture;
		public final CompletableFuture<Unit> openedFuture;
		public final CompletableFuture<Unit> closedFuture;

		public Attempt(CompletableFuture<Either<Error, LaunchSession>> resultFuture, CompletableFuture<Unit> openedFuture, CompletableFuture<Unit> closedFuture) {
			this.resultFuture = resultFuture;
			this.openedFuture = openedFuture;
			this.closedFuture = closedFuture;
		}
	}

	public final SystemBrowserLauncherConfig config;
	/**
	 * Guards every read and write of currentAttempt.
	 */
	public final Object currentAttemptLock = new Object();
	/**
	 * A non-null value means an attempt holds the gate. launch() sets it; proxy close and the
	 * failure paths clear it.
	 */
	public Attempt currentAttempt;
	public final ExecutorService executorService;

	/**
	 * Creates an independent launcher instance with its own single-attempt gate.
	 */
	public static SystemBrowserLauncher create(SystemBrowserLauncherConfig config, ExecutorService executorService) {
		return new SystemBrowserLauncher(config, executorService);
	}

	public SystemBrowserLauncher(SystemBrowserLauncherConfig config, ExecutorService executorService) {
		this.config = config;
		this.executorService = executorService;
	}

	@Override
	public CompletableFuture<Either<Error, LaunchSession>> launch(Activity activity, Uri url) {
		var attempt = new Attempt(
			FutureUtils.deferred(),
			FutureUtils.deferred(),
			FutureUtils.deferred()
		);

		{
			// The check and the set happen under one lock, so of two concurrent calls only one
			// reserves the gate. The other gets an already completed error and opens no proxy.
			synchronized (currentAttemptLock) {
				if (currentAttempt != null) {
					Logger.warnD("[SystemBrowserLauncher] launch() rejected (cause=another launch in flight)");
					return FutureUtils.completedAsLeft(Error.of("Another launch is already in flight on this launcher"));
				}
				currentAttempt = attempt;
			}
		}
		Logger.debug("[SystemBrowserLauncher] launch() reserved (url_scheme=%s)", url.getScheme());

		// The caller gets resultFuture at once; it completes later from the proxy callbacks or the
		// open failure path.
		MainThreadScheduler.schedule(() -> openProxyAndLaunch(activity, url, attempt));
		return attempt.resultFuture;
	}

	@Override
	public CompletableFuture<Either<Error, LaunchSession>> launch(Fragment fragment, Uri url) {
		FragmentActivity activity;
		try {
			// A detached fragment makes requireActivity() throw. That is turned into an error
			// result before any gate is taken.
			activity = fragment.requireActivity();
		} catch (IllegalStateException ex) {
			return FutureUtils.completedAsLeft(Error.of(ex, "Fragment is not attached to an Activity"));
		}
		return launch(activity, url);
	}

	/**
	 * Static entry points that the anonymous proxy listener uses to reach this launcher.
	 */
	public static void onProxyClosed(SystemBrowserLauncher launcher, Attempt attempt) {
		launcher.handleProxyClosed(attempt);
	}

	public static void onProxyOpened(SystemBrowserLauncher launcher, Activity activity, Uri url, Attempt attempt) {
		launcher.launchOnProxy(activity, url, attempt);
	}

	private void handleProxyClosed(Attempt attempt) {

		{
			// Once the proxy has closed, the gate is freed, whether or not the browser was
			// launched.
			synchronized (currentAttemptLock) {
				if (currentAttempt == attempt) {
					currentAttempt = null;
				}
			}
		}

		// An unfinished result means the proxy closed before launchOnProxy completed it, so the
		// attempt ends as an error.
		if (!attempt.resultFuture.isDone()) {
			Logger.warnD("[SystemBrowserLauncher] Trampoline closed before the browser launched");
			FutureUtils.completeAsLeft(attempt.resultFuture, Error.of("Trampoline activity closed before the browser launched"));
			return;
		}

		// The browser was launched. closedFuture is handed to scheduleTimeout with
		// getReturnTimeoutMillis() and an action that completes it, unless closeAttempt has
		// already done so.
		Logger.debug("[SystemBrowserLauncher] Trampoline resumed; arming close timer (timeout_ms=%d)", config.getReturnTimeoutMillis());
		FutureUtils.scheduleTimeout(
			attempt.closedFuture,
			config.getReturnTimeoutMillis(),
			TimeUnit.MILLISECONDS,
			() -> attempt.closedFuture.complete(Unit.getInstance()),
			executorService
		);
	}

	private void launchOnProxy(Activity activity, Uri url, Attempt attempt) {
		// CATEGORY_BROWSABLE limits the match to activities that accept links opened from a
		// browser.
		var intent = new Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE);

		try {
			startActivityLogged(activity, intent);
		} catch (ActivityNotFoundException ex) {
			Logger.warnD(ex, "[SystemBrowserLauncher] No browser available to handle the URL");
			{
				// When no browser can take the URL, the gate is freed, the result fails and the
				// proxy is finished, because nothing else will close it.
				synchronized (currentAttemptLock) {
					if (currentAttempt == attempt) {
						currentAttempt = null;
					}
				}
			}
			FutureUtils.completeAsLeft(attempt.resultFuture, Error.of(ex, "No browser available to handle the URL"));
			activity.finish();
			return;
		}

		// The session's close action runs closeAttempt with this attempt and the proxy activity.
		var launchSession = LaunchSession.of(
			attempt.openedFuture,
			attempt.closedFuture,
			() -> closeAttempt(attempt, activity)
		);
		// The result completes before openedFuture, so a holder of the session sees openedFuture
		// complete right after.
		FutureUtils.completeAsRight(attempt.resultFuture, launchSession);
		attempt.openedFuture.complete(Unit.getInstance());
	}

	private void closeAttempt(Attempt attempt, Activity proxyActivity) {
		// This check makes close idempotent. A repeat call, or a call after the timer already
		// completed closedFuture, neither completes it again nor finishes the proxy again.
		if (!attempt.closedFuture.isDone()) {
			Logger.debug("[SystemBrowserLauncher] Close requested; finishing trampoline");
			attempt.closedFuture.complete(Unit.getInstance());
			MainThreadScheduler.schedule(proxyActivity::finish);
		}
	}

	private void openProxyAndLaunch(Activity activity, Uri url, Attempt attempt) {
		try {
			// Both listener callbacks carry this same attempt, so their gate release matches only
			// this reservation.
			ProxyActivity.open(
				activity,
				new ProxyActivity.IListener() {
					@Override
					public void onProxyActivityOpened(Activity activity) {
						onProxyOpened(SystemBrowserLauncher.this, activity, url, attempt);
					}

					@Override
					public void onProxyActivityClosed(ProxyActivity.Result result) {
						onProxyClosed(SystemBrowserLauncher.this, attempt);
					}
				}
			);
		} catch (Exception ex) {
			Logger.warnD(ex, "[SystemBrowserLauncher] Failed to open the trampoline activity");
			{
				// Opening the proxy failed, so no close callback will come. The gate is freed here
				// and the result fails.
				synchronized (currentAttemptLock) {
					if (currentAttempt == attempt) {
						currentAttempt = null;
					}
				}
			}
			FutureUtils.completeAsLeft(attempt.resultFuture, Error.of(ex, "Failed to open the trampoline activity"));
		}
	}

	public static void startActivityLogged(Activity activity, Intent intent) {
		com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
		// A null intent returns without starting anything; launchOnProxy always passes a non-null
		// one.
		if (intent == null) {
			return;
		}
		activity.startActivity(intent);
	}
}
