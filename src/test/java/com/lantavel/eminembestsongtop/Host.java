/*
 * Stands in for the device in the download tests. It builds each service class once through
 * Robolectric and starts intents on it with rising start ids. It collects local broadcasts of the
 * registered actions into a synchronized list. await repeatedly starts any services the code under
 * test asked for, runs the main looper and checks a condition, until the condition holds or 20
 * seconds pass. Services stay alive until close, which unregisters the receiver and destroys each
 * service built.
 */
package com.lantavel.eminembestsongtop;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part in the tests: it hands each started intent to its service (one instance per
 * service class, an IntentService working on its own thread), records the local broadcasts of the
 * given actions and runs the main looper while a test waits.
 */
final class Host {
    /**
     * A check that await polls on the test thread after each pass of the main looper.
     */
    interface Condition {
        boolean holds();
    }

    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The receiver adds to this list and the test reads it. all copies from it under the list's
     * own lock, so iteration never meets a concurrent add.
     */
    private final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
    private final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Start ids count up from 1 across all services, one per start call.
     */
    private int startId;

    Host(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter with no categories matches only intents that carry none, so adding the default
        // category lets broadcasts that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> serviceClass) {
        // Created lazily: the first call for a class runs onCreate, and later calls return the
        // same instance.
        if (!services.containsKey(serviceClass)) {
            services.put(serviceClass, Robolectric.buildService(serviceClass).create());
        }
        return (S) services.get(serviceClass).get();
    }

    void start(Intent intent) {
        try {
            // The service class is read from the intent's component, so the intent must be
            // explicit. An unknown class name becomes an AssertionError.
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(serviceClass);
            services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    void await(Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Intent started;
            // Robolectric only records startService calls made by the code under test. They are
            // drained here and run through start like the test's own intents.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                start(started);
            }
            // Runs pending main-looper work, which is where LocalBroadcastManager delivers to the
            // receiver.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            // The deadline is checked only after the condition, so a condition that holds on the
            // last pass still succeeds. On timeout, the failure lists every broadcast received.
            if (System.currentTimeMillis() > end) {
                fail("timed out; received " + received);
            }
            try {
                // The short sleep gives the service's worker thread time between polls.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    Intent await(final String action, final int count) {
        await(new Condition() {
            @Override
            public boolean holds() {
                // Uses at least rather than exactly, so further broadcasts of the action cannot
                // stall the wait. For example, a count of 2 for CANCELLED returns once the second
                // one arrives.
                return all(action).size() >= count;
            }
        });
        // Returns the latest matching broadcast, which may come after the count-th one.
        return last(action);
    }

    List<Intent> all(String action) {
        List<Intent> matching = new ArrayList<>();
        synchronized (received) {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    matching.add(intent);
                }
            }
        }
        return matching;
    }

    Intent last(String action) {
        List<Intent> matching = all(action);
        // Returns null when nothing matched, which the tests use to assert that a broadcast never
        // came.
        return matching.isEmpty() ? null : matching.get(matching.size() - 1);
    }

    void close() {
        broadcastManager.unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }
}
