package com.welnerex.family;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the part of Android for the services the app starts: each service the app asks for is
 * created once and handed its intents; IntentServices do their work on their own threads.
 */
final class Services {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;
    private static final List<Heard> receivers = new ArrayList<>();

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ServiceController<T> controller = (ServiceController<T>) running.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                running.put(cls, controller);
            }
            return controller.withIntent(intent).startCommand(0, ++startId).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The running instance of the service, created if it is not running yet. */
    @SuppressWarnings("unchecked")
    <T extends Service> T running(Class<T> cls) {
        if (!running.containsKey(cls))
            running.put(cls, Robolectric.buildService(cls).create());
        return (T) running.get(cls).get();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        return controller != null ? (T) controller.get() : null;
    }

    void destroy(Class<? extends Service> cls) {
        running.remove(cls).destroy();
    }

    /** Ends every service and receiver of the test, as they would end with the app's process. */
    void close() {
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        running.clear();
        for (Heard heard : receivers)
            LocalBroadcastManager.getInstance(app).unregisterReceiver(heard);
        receivers.clear();
    }

    /** Starts what the app asked to start and runs the main looper, 10 ms at a time, until done holds. */
    void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
                start(intent);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records the local broadcasts with the given actions. */
    static final class Heard extends BroadcastReceiver {
        final List<Intent> intents = new ArrayList<>();

        Heard(Context context, String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions)
                filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
            receivers.add(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
        }

        List<String> actions() {
            List<String> actions = new ArrayList<>();
            for (Intent intent : intents)
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            return actions;
        }

        Intent last(String action) {
            for (int i = intents.size() - 1; i >= 0; i--)
                if (intents.get(i).getAction().endsWith("." + action))
                    return intents.get(i);
            return null;
        }
    }
}
