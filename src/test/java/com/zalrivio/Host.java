package com.zalrivio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for tests and the launcher: runs the services the app starts, as Android
 * would, and delivers what the main thread has queued.
 */
final class Host {

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Clears what a process keeps in static fields, as at a fresh start of the app.
     */
    static void reset() {
        // The broadcast manager is a static singleton. Dropping it drops receivers registered by
        // earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
    }

    static void idle() {
        // Runs every task queued on the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the app's screen with the audio cache service bound to it, and runs the services it
     * starts.
     */
    static AudioplayerActivity startActivity() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bind to AudioCacheService then gets this instance's binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(
            new ComponentName(app(), AudioCacheService.class), cache.onBind(null));
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        runStartedServices();
        return activity;
    }

    /**
     * @return the track list of the screen
     */
    static RecyclerView trackList(final Activity activity) {
        // Assumes the track list is the first child of the content view.
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * @return the texts of the rows that the track list shows
     */
    static List<String> shownTitles(final Activity activity) {
        RecyclerView list = trackList(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must be a TextView, or the cast throws.
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * Hands each intent that the app started to a new instance of its intent service, until none
     * is left.
     */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws Exception {
        idle();
        // Idles after each intent, so services started while handling one are picked up too. The
        // loop ends when none is queued.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; idle()) {
            // Throws if the started intent names no class that loads.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (!IntentService.class.isAssignableFrom(type)) {
                // A bound service: the instance that startActivity binds is running already
                continue;
            }
            // A fresh instance for each intent, created and then destroyed, as an IntentService is
            // per start.
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            // getDeclaredMethod only finds a method the service class declares itself. An
            // inherited one throws. It is protected, hence setAccessible.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), intent);
            controller.destroy();
        }
    }

    /**
     * Lets the main thread run until the condition holds, for work done on other threads.
     */
    static void await(final BooleanSupplier condition) throws InterruptedException {
        // A 10 s limit, after which the assertion fails the test.
        long end = System.currentTimeMillis() + 10000;
        for (idle(); !condition.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives the other threads time before the main looper is idled again.
            Thread.sleep(10);
        }
    }

    /**
     * @return the local broadcasts of these actions, in the order they are received
     */
    static List<Intent> record(final String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent's categories must all be in the filter, so this lets broadcasts carrying
        // CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list fills only as the main looper is idled.
        return received;
    }
}
