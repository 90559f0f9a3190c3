/*
 * Passes a boolean connection status from native code to JavaScript. The constructor keeps the
 * bridge context in a static field, and the static screenStatusUpdate emits the value as a
 * "screen_connection_status" device event through it.
 */
package tv.sybenix;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ScreenStatusEmitterModule extends ReactContextBaseJavaModule {

    public static ReactContext mReactContext;

    public ScreenStatusEmitterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }

    @Override
    public String getName() {
        return "ScreenStatusEmitter";
    }

    public static void screenStatusUpdate(boolean status){
        // A call made before any module instance exists is dropped, because there is no context to
        // emit through.
        if(mReactContext!=null){
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("screen_connection_status", status);
        }
    }
}
