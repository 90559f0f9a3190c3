/*
 * Stand-in for the Pallycon Widevine SDK, which no package registry serves. It holds only the
 * members that VideoPlayerComponent calls and does no DRM: its session manager lets clear streams
 * play and refuses encrypted ones.
 */
package com.pallycon.widevinelibrary;

import android.content.Context;

public class PallyconWVMSDKFactory {

    public static PallyconWVMSDK getInstance(Context context) {
        return new PallyconWVMSDK();
    }
}
