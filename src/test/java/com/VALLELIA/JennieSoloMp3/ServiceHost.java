package com.VALLELIA.JennieSoloMp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Plays Android's part for services under Robolectric: each service the app starts is created once
 * per class and handed its start intents; the local broadcasts of the given actions are recorded.
 */
final class ServiceHost {

    /**
     * Copy-on-write lets await stream over the list while the receiver adds to it.
     */
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * One controller per service class name, so repeated starts reach the same instance until stop
     * removes it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /**
     * Start ids count up from 1 across all services of this host.
     */
    private int startId;

    ServiceHost(String... actions) {

        // The reset has to come first, so that the receiver is registered on a fresh instance
        // bound to this test's application.
        resetLocalBroadcasts();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // A filter matches only if it holds every category of the intent, so this lets broadcasts
        // that carry DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * LocalBroadcastManager keeps one instance for the process, with the receivers and the
     * application of the test that made it; each test gets a new one, as a new process would.
     */
    static void resetLocalBroadcasts() {

        try {
            // The field is a private one of the support library; if it is renamed, the lookup
            // throws and the test fails with an AssertionError.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The running instance of a service, created when it is not running. */
    <T extends Service> T service(Class<T> type) {

        return type.cast(controller(type.getName()).get());
    }

    private ServiceController<? extends Service> controller(String className) {

        return services.computeIfAbsent(className, name -> {
            try {
                // Only create runs here; onStartCommand is called through start.
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            }
            catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Starts a service with the intent, as startService does on a device. */
    void start(Intent intent) {

        // The intent must name a component explicitly; without one this throws a
        // NullPointerException.
        controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
    }

    /** Destroys a running service; a later start creates a new instance. */
    void stop(Class<? extends Service> type) {

        ServiceController<? extends Service> controller = services.remove(type.getName());
        if (controller != null) controller.destroy();
    }

    /** The device's side of the app's services: the player and the download cache can be bound. */
    static ServiceHost device(String... actions) {

        ServiceHost host = new ServiceHost(actions);
        Application app = RuntimeEnvironment.getApplication();
        host.bindable(AudioService.class, new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        host.bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        return host;
    }

    /** Lets bindService with any of the intents reach the running instance of the service. */
    void bindable(Class<? extends Service> type, Intent... intents) {

        // All the intents share the binder from the first one; an empty intents array throws.
        IBinder binder = service(type).onBind(intents[0]);
        for (Intent intent : intents) {
            bindIntents.add(new Intent.FilterComparison(intent));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
        }
    }

    /** Runs the app (started services, main thread, background threads) until the condition holds. */
    void until(BooleanSupplier done, String what) {

        // Wall-clock limit of 15 s, after which the wait fails.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Intent started;
            // Starts queued by the app since the last round are delivered before the main looper
            // runs.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric records a bind as a start; a bound service only gets created.
                if (!bindIntents.contains(new Intent.FilterComparison(started))) start(started);
            }
            // Runs the tasks posted to the main thread, including local broadcast delivery.
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            try {
                // The pause gives background threads time to make progress between checks.
                Thread.sleep(5);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Runs the app for the given time. */
    void settle(long millis) {

        long end = System.currentTimeMillis() + millis;
        // Periods longer than 15 s exceed the limit in until and throw.
        until(() -> System.currentTimeMillis() >= end, "time");
    }

    /** Runs the app until a recorded broadcast matches. */
    Intent await(Predicate<Intent> wanted) {

        Intent[] found = new Intent[1];
        // Matches broadcasts recorded before the call too, and returns the earliest one.
        until(() -> (found[0] = broadcasts.stream().filter(wanted).findFirst().orElse(null)) != null, "a broadcast");
        return found[0];
    }

    Intent await(String action) {

        return await(intent -> action.equals(intent.getAction()));
    }
}
