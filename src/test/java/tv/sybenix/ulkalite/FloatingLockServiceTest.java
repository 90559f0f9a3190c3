package tv.sybenix.ulkalite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingLockServiceTest {

    static List<View> overlays() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowWindowManagerImpl windowManager = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private ServiceController<FloatingLockService> start(String json) {
        Intent intent = new Intent().putExtra("name", json);
        return Robolectric.buildService(FloatingLockService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void lockedAccountShowsFullScreenLockWithBoxLabel() {
        start("{\"account_lock\":1}");

        assertEquals(1, overlays().size());
        View view = overlays().get(0);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        assertEquals("BOX: " + UtilsConstants.getMacAddress(), ((TextView) view.findViewById(R.id.box)).getText().toString());
    }

    @Test
    public void unlockedAccountAddsNothingAndStops() {
        ServiceController<FloatingLockService> controller = start("{\"account_lock\":false}");

        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
