/*
 * Registers the ExoPlayer view manager with React Native, constructing a new VideoPlayerComponent
 * on each call, which adds itself as a lifecycle listener on that context; the package contributes
 * no native modules.
 */
package tv.sybenix.ulkalite;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VideoPlayerPackage implements ReactPackage {
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(new VideoPlayerComponent(reactContext));
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

}
