/*
 * Stand-in for the Pallycon Widevine SDK, which no package registry serves. It holds only the
 * members that VideoPlayerComponent calls and does no DRM: its session manager lets clear streams
 * play and refuses encrypted ones.
 */
package com.pallycon.widevinelibrary;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.drm.DrmSessionManager;

import java.util.UUID;

public class PallyconWVMSDK {

    public void init(Context context, Handler handler, String siteId, String siteKey)
            throws PallyconDrmException, UnAuthorizedDeviceException {
    }

    /** No DRM events happen here, so the listener is never called. */
    public void setPallyconEventListener(PallyconEventListener listener) {
    }

    public DrmSessionManager createDrmSessionManagerByToken(UUID drmSchemeUuid, String licenseUrl, Uri contentUri,
            String userId, String cid, String token, boolean multiSession) throws PallyconDrmException {
        return DrmSessionManager.DRM_UNSUPPORTED;
    }
}
