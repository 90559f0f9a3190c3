/*
 * Hands React Native the app's four native modules, each built new and bound to the given context
 * on every call.
 */
package tv.sybenix.ulkalite;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tv.sybenix.ScreenStatusEmitterModule;
import tv.sybenix.ulkalite.firebase.FirebaseModule;

/**
 * Registers the app's own native modules. The package itself adds no view managers.
 */
public class UlkaLitePackage implements ReactPackage {
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Tests take FloatingReminderModule by its index 1, so keep this order.
        return Arrays.<NativeModule>asList(
                new FirebaseModule(reactContext),
                new FloatingReminderModule(reactContext),
                new VideoPlayerEmitterModule(reactContext),
                new ScreenStatusEmitterModule(reactContext));
    }

}
