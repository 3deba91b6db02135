/*
 * Drives the app's services under Robolectric in place of the system. bindable creates a service
 * and registers its binder. run drains the queue of started-service intents, passing each one to
 * start and idling the main looper in between. start builds or reuses the service; it runs an
 * IntentService's worker looper to completion and destroys it, and keeps other services in RUNNING
 * for later starts and binds. reset clears RUNNING and the app's static caches between tests, and
 * await polls a condition while letting the main looper run.
 */
package com.jalvaro.laguonedirection;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: it binds and starts the services that the
 * app's components ask for, runs each IntentService's worker, and delivers what they post.
 */
final class AndroidHost {
    /**
     * Services created by bindable, or started without being IntentServices, keyed by class; start
     * reuses these instead of building a second instance.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> RUNNING = new HashMap<>();
    /**
     * Incremented on each start so that every startCommand gets a fresh id.
     */
    private static int startId;

    private AndroidHost() {
    }

    /** Clears the static state that outlives a test, and points java.io.tmpdir at the app's cache. */
    static void reset() {
        RUNNING.clear();
        Audio496465_PlaylistManager.setLoadedPlaylist(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        System.setProperty("java.io.tmpdir", app().getCacheDir().getPath()); // as Android sets it
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates the service and makes bindService hand its binder to clients. */
    static <T extends Service> T bindable(Class<T> serviceClass) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        RUNNING.put(serviceClass, controller);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), serviceClass),
                controller.get().onBind(new Intent(app(), serviceClass)));
        return controller.get();
    }

    /** Starts every service that was asked for, in order, until nothing more is asked. */
    static void run() {
        idleMain();
        Intent intent;
        // A started service may start others; the loop goes on until the queue is empty.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            start(intent);
            idleMain();
        }
    }

    /** Delivers one start intent as Android would; an IntentService runs it to its end. */
    @SuppressWarnings("unchecked")
    static Service start(Intent intent) {
        Class<? extends Service> serviceClass;
        try {
            // Works only for explicit intents, whose component names the service class.
            serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ServiceController<? extends Service> controller = RUNNING.get(serviceClass);
        if (controller != null && intent.getAction() == null) {
            return controller.get(); // Robolectric also lists bindService's intent as started
        }
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass, intent).create();
        }
        // Flags are 0, and the start id counts up across the whole test run.
        controller.withIntent(intent).startCommand(0, ++startId);
        Service service = controller.get();
        if (service instanceof IntentService) {
            // Idling the IntentService's own looper runs onHandleIntent on this thread before
            // destroy, so its work is finished when start returns.
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(looper).idle();
            controller.destroy();
        } else {
            RUNNING.put(serviceClass, controller);
        }
        return service;
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's background work and the main looper run until the condition holds. */
    static void await(BooleanSupplier condition) {
        // Up to 500 waits of 10 ms, about five seconds, before the assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            LockSupport.parkNanos(10_000_000);
            idleMain();
        }
        assertTrue(condition.getAsBoolean());
    }
}
