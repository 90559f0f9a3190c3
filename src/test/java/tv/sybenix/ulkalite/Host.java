/*
 * Gives the Robolectric tests what a device would supply. It builds a React context whose bridge
 * is a Mockito mock that passes JS events to a chosen emitter, lists the views added to the
 * WindowManager, reads the services the app started or stopped, and waits by polling for work done
 * on the main looper and on background threads. drain consumes Robolectric's records, so each
 * start is seen by only one drain or runStarted call.
 */
package tv.sybenix.ulkalite;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The tests' part of the host: the React Native bridge, which can't load here, and a look at what
 * Android would show and run.
 */
public final class Host {

    /** A context as React Native builds one, whose bridge hands every JS event to {@code emitter}. */
    public static ReactApplicationContext reactContext(RCTDeviceEventEmitter emitter) {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        CatalystInstance bridge = mock(CatalystInstance.class);
        // RETURNS_MOCKS makes calls on the queue configuration return further mocks instead of
        // null wherever Mockito can build them.
        when(bridge.getReactQueueConfiguration()).thenReturn(mock(ReactQueueConfiguration.class, RETURNS_MOCKS));
        when(bridge.getJSModule(RCTDeviceEventEmitter.class)).thenReturn(emitter);
        // From here the context's JS module lookups go to the mock bridge, so every emit lands on
        // emitter; the stubbing above has to come first.
        context.initializeWithInstance(bridge);
        return context;
    }

    /** The views that the app has added to the WindowManager. */
    public static List<View> overlays() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's shadow keeps each view passed to addView until removeView takes it out.
        ShadowWindowManagerImpl windowManager = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /** The services started (or stopped) since the last call, by class name, with their intents. */
    public static Map<String, Intent> drain(boolean started) {
        Map<String, Intent> intents = new HashMap<>();
        Intent intent;
        // Each getNext call removes the record it returns, so the loop empties the queue and a
        // later call sees only newer starts or stops.
        while ((intent = started ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                : shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            // Keyed by class name, so a service started twice keeps only its last intent.
            intents.put(intent.getComponent().getClassName(), intent);
        }
        return intents;
    }

    /** Runs a service with the intent that the app last started it with, as Android would. */
    public static <S extends Service> ServiceController<S> runStarted(Class<S> service) {
        // Consumes every pending start, not just this service's, so later drains won't see the
        // others.
        Intent intent = drain(true).get(service.getName());
        assertTrue(service.getSimpleName() + " was not started", intent != null);
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /**
     * Waits until the condition holds, running the main looper. The overlays tick in real seconds;
     * the player's threads wait on Android's clock, which moves on with the real one here.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Fails after ten seconds of real time.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round runs 20 ms of main-looper time, checks the condition, then sleeps 20 ms
            // of real time so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
