/*
 * Gives the tests one place to drive the app's asynchronous work. start and runStartedServices
 * feed intents to Robolectric service controllers cached by class name, while a receiver
 * registered on a fresh LocalBroadcastManager appends each matching broadcast to a list. await
 * alternates between draining the started-service queue and idling the main looper until a
 * condition holds or ten seconds pass. awaitBroadcast, last and actions read that list, adding or
 * stripping the prefix P.
 */
package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: runs each service the app starts, one instance a class, and
 * records the app's local broadcasts.
 */
final class Host {

    /**
     * The package name plus a dot; last prepends it to short action names, and actions strips it
     * off.
     */
    static final String P = "com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir.";

    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by class name, so a second start of the same class reuses the instance already
     * created.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Pre-incremented, so start ids run 1, 2, 3 across all services of this host.
     */
    private int startId;

    /** A fresh broadcast manager for this test's application, recording the given actions. */
    Host(String... actions) {
        // Clears the library's singleton so that no receiver from an earlier test, bound to
        // another application, keeps getting broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Intents carrying the default category still match, and intents with no category match
        // regardless.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        // The intent must name its class; an implicit intent has no component and fails here.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        return (T) controller.get();
    }

    /** Starts, in order, the services the app has asked for since the last call. */
    void runStartedServices() {
        Intent intent;
        // Each queued start request is taken once, and services started while this loop runs are
        // picked up too.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            start(intent);
        }
    }

    /** Runs started services and the main looper until the condition holds. */
    void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            // Local broadcasts are delivered through the main looper, so this step is what lets
            // them reach the recorder.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out; broadcasts: " + actions());
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a broadcast of the action (P plus its end) and gives the last one. */
    Intent awaitBroadcast(String action) {
        await(() -> last(action) != null);
        return last(action);
    }

    Intent last(String action) {
        // Searches from the newest entry, so a repeated action yields its latest broadcast.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(P + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(P.length()));
        }
        return actions;
    }
}
