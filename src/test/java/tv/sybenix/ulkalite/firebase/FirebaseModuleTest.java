package tv.sybenix.ulkalite.firebase;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import tv.sybenix.ScreenStatusEmitterModule;
import tv.sybenix.ulkalite.Host;
import tv.sybenix.ulkalite.UlkaLitePackage;

@RunWith(RobolectricTestRunner.class)
public class FirebaseModuleTest {

    private final RCTDeviceEventEmitter js = mock(RCTDeviceEventEmitter.class);
    private final ReactApplicationContext context = Host.reactContext(js);
    private final FirebaseModule module = (FirebaseModule) new UlkaLitePackage().createNativeModules(context).get(0);

    @Test
    public void newPushTokenReachesJs() {
        Robolectric.buildService(FirebaseMessaging.class).create().get().onNewToken("t1");
        shadowOf(Looper.getMainLooper()).idle();
        verify(js).emit("fb", "t1");
    }

    @Test
    public void tokenRequestFailsWithoutTheFcmServerAndRejects() throws Exception {
        Promise promise = mock(Promise.class);
        module.getFirebaseToken(promise);
        Host.await(() -> !mockingDetails(promise).getInvocations().isEmpty());
        verify(promise).reject("error", "failed");
    }

    @Test
    public void overlayPermissionIsCheckedAndOnlyRequestedWithAnActivity() {
        ShadowSettings.setCanDrawOverlays(false);
        Promise promise = mock(Promise.class);
        module.checkOverlayPermission(promise);
        verify(promise).resolve("Failure");
        module.requestPermission(promise);
        verify(promise).reject("rejected", "no activity");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
        Promise request = mock(Promise.class);
        module.requestPermission(request);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        verify(request).resolve("Failure");

        ShadowSettings.setCanDrawOverlays(true);
        module.checkOverlayPermission(promise);
        verify(promise).resolve("Success");
    }

    @Test
    public void screenStatusGoesToJs() {
        ScreenStatusEmitterModule.screenStatusUpdate(true);
        verify(js).emit("screen_connection_status", true);
    }
}
