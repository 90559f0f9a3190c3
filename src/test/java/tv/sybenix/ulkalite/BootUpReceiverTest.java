/*
 * Checks that a boot broadcast starts all five overlay services, and that the lock service, run
 * with the intent the boot started it with, shows the lock stored in the ULKA_LOCK preferences.
 */
package tv.sybenix.ulkalite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootUpReceiverTest {

    @Test
    public void bootStartsTheOverlaysAndTheLockReplaysItsCachedPayload() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes the payload synchronously, so it is in place before the receiver runs.
        app.getSharedPreferences("ULKA_LOCK", Context.MODE_PRIVATE).edit().putString("lock", "{\"account_lock\":1}").commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Receivers run on the main looper, which has to be drained before the started services
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, Intent> started = Host.drain(true);
        assertEquals(MainActivityTest.OVERLAY_SERVICES, started.keySet());
        // Robolectric only records the start, so the test runs the service itself with the
        // recorded intent.
        Robolectric.buildService(FloatingLockService.class, started.get(FloatingLockService.class.getName()))
                .create().startCommand(0, 1);
        assertEquals(1, Host.overlays().size());
    }
}
