/*
 * Starts FloatingLockService, and once FloatingBlockService, with JSON payloads in the "name"
 * extra, and checks what reaches the WindowManager. A locked account gets one full-screen overlay
 * labelled with the box address. A repeated start keeps that single overlay and destroy removes
 * it. An unlocked account adds nothing, and the service stops itself.
 */
package tv.sybenix.ulkalite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FloatingLockServiceTest {

    /**
     * Delivers one start with the payload as the "name" extra, as Android would after
     * startService.
     */
    private ServiceController<FloatingLockService> start(String json) {
        Intent intent = new Intent().putExtra("name", json);
        return Robolectric.buildService(FloatingLockService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void lockedAccountShowsFullScreenLockWithBoxLabel() {
        start("{\"account_lock\":1}");

        assertEquals(1, Host.overlays().size());
        View view = Host.overlays().get(0);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        // The expected label is built from the same getMacAddress, so it matches whatever address
        // this machine reports.
        assertEquals("BOX: " + UtilsConstants.getMacAddress(), ((TextView) view.findViewById(R.id.box)).getText().toString());
    }

    @Test
    public void aRepeatedLockOrBlockPayloadKeepsOneOverlayThatStopRemoves() {
        // One payload sets both account_lock and is_blocked, so the same intent serves both
        // services.
        Intent intent = new Intent().putExtra("name", "{\"account_lock\":1,\"is_blocked\":1}");
        for (Class<? extends Service> service : List.of(FloatingLockService.class, FloatingBlockService.class)) {
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(service, intent).create().startCommand(0, 1).startCommand(0, 2);
            assertEquals(1, Host.overlays().size());
            controller.destroy();
            // Each service starts from an empty WindowManager because the previous one's destroy
            // removed its view.
            assertTrue(Host.overlays().isEmpty());
        }
    }

    @Test
    public void unlockedAccountAddsNothingAndStops() {
        // account_lock may come as a boolean as well as a number; false must count as unlocked.
        ServiceController<FloatingLockService> controller = start("{\"account_lock\":false}");

        assertTrue(Host.overlays().isEmpty());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
