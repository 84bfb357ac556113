/*
 * Runs under Robolectric as one JUnit test that calls the library's public classes in turn and
 * prints each answer. The proxy section keeps state between steps. Each ProxyActivity.open is
 * paired with startProxy, which takes the intent that open started from the calling activity's
 * shadow, so open must come first and each open uses up one started intent. The later sections
 * only build objects and print the results. refused runs a builder and prints either "built" or
 * the exception message.
 */
package examples;

import android.app.Activity;
import android.content.Intent;

import com.privonor.android.mobile.ConsumeParams;
import com.privonor.android.mobile.FocusMonitor;
import com.privonor.android.mobile.ImmutableListFactory;
import com.privonor.android.mobile.ListFactory;
import com.privonor.android.mobile.ProxyActivity;
import com.privonor.android.mobile.QueryProductDetailsParams;
import com.privonor.android.mobile.QueryPurchasesParams;
import com.privonor.android.mobile.Recoverability;
import com.privonor.android.mobile.ReflectionProxyUtils;
import com.privonor.android.mobile.SetFactory;
import com.privonor.android.mobile.ValidateParams;

import io.appmetrica.analytics.remotepermissions.impl.RemotePermissionStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Drives the library classes as an app would and prints what they answer. */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void libraryClasses() throws Exception {
        System.out.println("== ProxyActivity");
        // setup() runs create, start and resume, so the calling activity is resumed before any
        // proxy is opened from it.
        ActivityController<Activity> main = Robolectric.buildActivity(Activity.class).setup();
        ProxyActivity.IListener listener = new ProxyActivity.IListener() {
            @Override public void onProxyActivityOpened(Activity proxy) {
                System.out.println("opened: " + proxy.getClass().getSimpleName());
            }
            @Override public void onProxyActivityClosed(ProxyActivity.Result result) {
                System.out.println(result == null ? "closed: null"
                        : "closed: requestCode=" + result.getRequestCode() + " code=" + result.getCode());
            }
        };
        ProxyActivity.open(main.get(), listener);
        // Before the proxy is started, the listener has been registered by open and the intent it
        // started is waiting in the caller's shadow.
        ActivityController<ProxyActivity> proxy = startProxy(main.get());
        proxy.get().startActivityForResult(new Intent(proxy.get(), Activity.class), 7);
        // getNextStartedActivity takes the intent out of the shadow's queue, so it is read once
        // here and handed to receiveResult below.
        Intent launched = shadowOf(proxy.get()).getNextStartedActivity();
        proxy.pause().stop();
        // The RESULT_OK for request code 7 arrives while the proxy is stopped, and the proxy is
        // then restarted and destroyed, so the listener sees the whole lifecycle around a
        // delivered result.
        shadowOf(proxy.get()).receiveResult(launched, Activity.RESULT_OK, new Intent());
        proxy.restart().resume().destroy();

        // In the second round the proxy launches nothing and is only paused, resumed and
        // destroyed. The listener's null branch prints a close that comes without a Result.
        ProxyActivity.open(main.get(), listener);
        startProxy(main.get()).pause().resume().destroy();

        // Four opens with no listener are started but not destroyed, so all four proxies are still
        // live when the fifth open is made.
        List<ActivityController<ProxyActivity>> pending = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            ProxyActivity.open(main.get(), null);
            pending.add(startProxy(main.get()));
        }
        try {
            // If this fifth open throws, the catch prints its message. The four pending proxies
            // are destroyed only afterwards.
            ProxyActivity.open(main.get(), listener);
        } catch (Exception e) {
            System.out.println("fifth open refused: " + e.getMessage());
        }
        for (ActivityController<ProxyActivity> p : pending) p.pause().resume().destroy();

        System.out.println("== FocusMonitor");
        // The monitor is built on the application before the second activity changes state, and
        // isPaused is read after each pause and resume of that activity.
        FocusMonitor monitor = new FocusMonitor(RuntimeEnvironment.getApplication());
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        game.pause();
        System.out.println("main paused: isPaused=" + monitor.isPaused());
        game.resume();
        System.out.println("main resumed: isPaused=" + monitor.isPaused());

        System.out.println("== Request parameters");
        // The token set on the builder is read back from the built params. The three calls below
        // build without setting any field.
        System.out.println("consume token: " + ConsumeParams.newBuilder().setPurchaseToken("tok-1").build().getPurchaseToken());
        refused(() -> ConsumeParams.newBuilder().build());
        refused(() -> ValidateParams.newBuilder().build());
        refused(() -> QueryPurchasesParams.newBuilder().build());
        // Two products of different types: a list of the inapp one alone builds and its type is
        // read back, while a mixed inapp/subs list and an empty list go to refused.
        QueryProductDetailsParams.Product inapp = QueryProductDetailsParams.Product.newBuilder()
                .setProductId("coins").setProductType("inapp").build();
        QueryProductDetailsParams.Product subs = QueryProductDetailsParams.Product.newBuilder()
                .setProductId("vip").setProductType("subs").build();
        System.out.println("product type: " + QueryProductDetailsParams.newBuilder()
                .setProductList(List.of(inapp)).build().getProductType());
        refused(() -> QueryProductDetailsParams.newBuilder().setProductList(List.of(inapp, subs)).build());
        refused(() -> QueryProductDetailsParams.newBuilder().setProductList(List.of()).build());

        System.out.println("== Helpers");
        // Two HTTP statuses and an IOException are mapped in one line so their Recoverability
        // values can be compared side by side.
        System.out.println("HTTP 503: " + Recoverability.fromHttpStatus(503) + ", HTTP 404: "
                + Recoverability.fromHttpStatus(404) + ", IOException: " + Recoverability.fromThrowable(new IOException()));
        // The proxy implements Runnable through the given class loader, and run and toString are
        // called on it to show how a no-op proxy answers.
        Runnable noOp = (Runnable) ReflectionProxyUtils.newNoOpProxy(getClass().getClassLoader(), Runnable.class);
        noOp.run();
        System.out.println("no-op proxy: " + noOp);
        System.out.println("lists and sets: " + ListFactory.listOf("a", "b") + " "
                + SetFactory.setOf(1, 2, 3, 4, 5, 6, 7, 8) + " " + ImmutableListFactory.toUnmodifiableList(List.of("x")));

        System.out.println("== Remote permissions");
        // Only INTERNET is set as allowed, so the two forbid checks compare a listed permission
        // with an unlisted one.
        RemotePermissionStrategy strategy = new RemotePermissionStrategy();
        strategy.setAllowedPermissions(Set.of("android.permission.INTERNET"));
        System.out.println("forbid INTERNET=" + strategy.forbidUsePermission("android.permission.INTERNET")
                + ", forbid CAMERA=" + strategy.forbidUsePermission("android.permission.CAMERA"));
    }

    /** Starts the proxy activity that the caller asked for, as Android would. */
    private static ActivityController<ProxyActivity> startProxy(Activity caller) {
        // Takes out the next intent the caller started, which is the one the preceding open fired.
        // It returns null if nothing was started.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        // The proxy is only brought to the resumed state here, and callers drive pause, stop,
        // restart and destroy themselves.
        return Robolectric.buildActivity(ProxyActivity.class, intent).create().start().resume();
    }

    /**
     * Any Exception from the builder is caught and printed, so a refusal never ends the test.
     */
    private static void refused(Callable<?> build) {
        try {
            build.call();
            System.out.println("built");
        } catch (Exception e) {
            System.out.println("refused: " + e.getMessage());
        }
    }
}
