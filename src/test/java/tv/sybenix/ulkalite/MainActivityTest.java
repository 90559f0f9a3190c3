/*
 * Checks MainActivity on Robolectric. The launcher intent opens it, and resuming starts the five
 * overlay services and marks the window secure. Destroy stops those services and stops listening
 * for locks. While a "lock-emitter" broadcast says locked, keys are consumed and digit releases no
 * longer reach KeyEventModule.
 */
package tv.sybenix.ulkalite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.github.kevinejohn.keyevent.KeyEventModule;
import com.github.kevinejohn.keyevent.KeyEventPackage;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The five overlay services that both launch and boot must start; BootUpReceiverTest uses this
     * set too.
     */
    static final Set<String> OVERLAY_SERVICES = new HashSet<>(Arrays.asList(
            FloatingFingerPrintService.class.getName(), FloatingOnScreenDisplayService.class.getName(),
            FloatingBlockService.class.getName(), FloatingLockService.class.getName(),
            FloatingReminderService.class.getName()));

    @Test
    public void launchStartsTheOverlaysSecuresTheWindowAndDestroyStopsThemAndStopsListening() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric built the app from the manifest, and a subclass also passes, so
        // MainApplication's onCreate has run.
        assertTrue(app instanceof MainApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).create().resume();

        // Drains every start so the later drain(false) sees only stops.
        assertEquals(OVERLAY_SERVICES, Host.drain(true).keySet());
        int flags = controller.get().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // Runs the rest of the lifecycle, including a second resume, before checking that the
        // recorded stops cover every overlay service.
        controller.pause().resume().pause().stop().destroy();
        assertEquals(OVERLAY_SERVICES, Host.drain(false).keySet());
        // A lock broadcast after destroy has to be ignored; if the activity still listened, the
        // lock would make it consume volume up.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("lock-emitter").putExtra("lock", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void lockSwallowsKeysAndDigitsGoToKeyEventModuleOnKeyUp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().resume().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(activity);
        // A spy, so its onKeyUpEvent calls can be verified while its real code still runs.
        KeyEventModule module = spy((KeyEventModule) new KeyEventPackage().createNativeModules(reactContext).get(0));
        // The activity reaches the module through this static field, so the spy is put there by
        // reflection.
        Field instance = KeyEventModule.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, module);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        KeyEvent digitUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5);

        broadcasts.sendBroadcast(new Intent("lock-emitter").putExtra("lock", true));
        // LocalBroadcastManager delivers on the main looper, so the lock takes effect only after
        // it runs.
        shadowOf(Looper.getMainLooper()).idle();
        // While locked, even BACK is consumed, and a digit release is reported handled without
        // reaching the module.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.dispatchKeyEvent(digitUp));
        verify(module, never()).onKeyUpEvent(KeyEvent.KEYCODE_5, digitUp);

        broadcasts.sendBroadcast(new Intent("lock-emitter").putExtra("lock", false));
        shadowOf(Looper.getMainLooper()).idle();
        // Unlocked, the digit release is still reported handled but now reaches the module, while
        // volume up is left to the system.
        assertTrue(activity.dispatchKeyEvent(digitUp));
        verify(module).onKeyUpEvent(KeyEvent.KEYCODE_5, digitUp);
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }
}
