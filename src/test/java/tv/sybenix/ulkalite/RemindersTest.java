/*
 * Tests the reminder pair. FloatingReminderModule is what JS calls to store reminders in the
 * ULKA_REMINDERS preferences, keyed by due time in epoch milliseconds, and to start or stop
 * FloatingReminderService. The service watches those preferences, emits a "reminder" event to JS
 * for each one that comes due, drops overdue ones and stops itself once none are left.
 */
package tv.sybenix.ulkalite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private final RCTDeviceEventEmitter js = mock(RCTDeviceEventEmitter.class);
    /**
     * Index 1 of the package's list is FloatingReminderModule; its bridge sends events to the js
     * mock.
     */
    private final FloatingReminderModule module =
            (FloatingReminderModule) new UlkaLitePackage().createNativeModules(Host.reactContext(js)).get(1);
    private final SharedPreferences reminders =
            RuntimeEnvironment.getApplication().getSharedPreferences("ULKA_REMINDERS", Context.MODE_PRIVATE);

    @Test
    public void addRejectsConflictsPrunesThePastAndListsInKeyOrder() {
        long now = System.currentTimeMillis();
        // Keys are epoch milliseconds as strings: one and two minutes ahead, and one second gone.
        String soon = String.valueOf(now + 60000), later = String.valueOf(now + 120000), past = String.valueOf(now - 1000);
        Promise promise = mock(Promise.class);

        module.addReminder(soon, "A", promise);
        verify(promise).resolve(soon);
        assertTrue(Host.drain(true).containsKey(FloatingReminderService.class.getName()));
        // A second reminder at the same time is rejected with code "conflict", and the stored
        // title as the message.
        module.addReminder(soon, "B", promise);
        verify(promise).reject("conflict", "A");
        // A time already past is not stored.
        module.addReminder(past, "P", promise);
        assertFalse(reminders.contains(past));

        // conflictReminder overwrites the clash, so the soon slot now holds B.
        module.conflictReminder(soon, "B", promise);
        module.addReminder(later, "C", promise);
        module.getReminders(promise);
        // Titles are listed in key order; keys of equal length sort as strings the same as
        // numbers, so B (soon) comes before C (later).
        verify(promise).resolve("[B, C]");

        // clearService empties the store, and stopService asks Android to stop the service.
        module.clearService(promise);
        assertTrue(reminders.getAll().isEmpty());
        module.stopService(promise);
        assertTrue(Host.drain(false).containsKey(FloatingReminderService.class.getName()));
    }

    @Test
    public void serviceFiresADueReminderOnceDropsStaleOnesKeepsFarOnesAndStopsWhenEmpty() throws Exception {
        long now = System.currentTimeMillis();
        // One reminder due in a minute, one ten minutes overdue, and one an hour away.
        String due = String.valueOf(now + 60000), stale = String.valueOf(now - 600000), far = String.valueOf(now + 3600000);
        reminders.edit().putString(due, "news at nine").putString(stale, "old").putString(far, "film").commit();

        ServiceController<FloatingReminderService> service =
                Robolectric.buildService(FloatingReminderService.class).create().startCommand(0, 1);
        // The service counts one a minute ahead as due. It fires it and removes it, and drops the
        // overdue one without firing, leaving only far.
        Host.await(() -> reminders.getAll().size() == 1);
        // Runs the main looper so that any event handed to the main thread reaches the mock.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reminders.contains(far));
        verify(js).emit("reminder", "news at nine");
        verify(js, never()).emit("reminder", "old");

        reminders.edit().remove(far).commit();
        // With the store empty the service stops itself; the single emit overall shows nothing
        // fired twice.
        Host.await(() -> shadowOf(service.get()).isStoppedBySelf());
        verify(js).emit(anyString(), anyString());
        service.destroy();
    }
}
