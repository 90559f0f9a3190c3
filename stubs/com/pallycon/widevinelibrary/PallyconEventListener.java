/*
 * Stand-in for the Pallycon Widevine SDK, which no package registry serves. It holds only the
 * members that VideoPlayerComponent calls and does no DRM: its session manager lets clear streams
 * play and refuses encrypted ones.
 */
package com.pallycon.widevinelibrary;

import java.util.Map;

public interface PallyconEventListener {

    void onDrmKeysLoaded(Map<String, String> keys);

    void onDrmSessionManagerError(Exception e);

    void onDrmKeysRestored();

    void onDrmKeysRemoved();
}
