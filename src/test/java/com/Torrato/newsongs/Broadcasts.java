package com.Torrato.newsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Collects the app's local broadcasts of the given actions, and runs the services it starts. */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * Hands the next service intent that the app started to its service class, as Android would,
     * and returns it; null when none is left.
     */
    @SuppressWarnings("unchecked")
    static Intent runNextService() throws ClassNotFoundException {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (next != null)
            Robolectric.buildIntentService((Class<IntentService>) Class.forName(next.getComponent().getClassName()), next)
                    .create().handleIntent().destroy();
        return next;
    }

    /** Runs the main thread until the condition holds, for five seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The last broadcast of that action, once one has come. */
    Intent await(String action) throws InterruptedException {
        waitFor(() -> last(action) != null);
        return last(action);
    }

    /** The last broadcast of that action once the main thread is idle, or null. */
    Intent last(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = received.size() - 1; i >= 0; i--)
            if (action.equals(received.get(i).getAction()))
                return received.get(i);
        return null;
    }
}
