/*
 * Exposes a native video view to React Native under the name ExoPlayer, building at most one media
 * player at a time into the view that createViewInstance makes. Two props drive it: drmoptions
 * stores a stream URL, DRM identifiers, resize mode and buffer sizes and then plays that stream,
 * while options plays a looping bundled intro clip. Every rebuild follows the same order: release
 * the old player, set up the DRM SDK, then build a player whose media source type is inferred from
 * the URI. Playback and error states go out as local broadcasts on the "video-player" action with
 * an integer "state" extra. Host pause and destroy release the player, and host resume rebuilds it
 * from the stored settings.
 */
package tv.sybenix.ulkalite;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.StrictMode;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.pallycon.widevinelibrary.PallyconDrmException;
import com.pallycon.widevinelibrary.PallyconEventListener;
import com.pallycon.widevinelibrary.PallyconWVMSDK;
import com.pallycon.widevinelibrary.PallyconWVMSDKFactory;
import com.pallycon.widevinelibrary.UnAuthorizedDeviceException;

import java.util.Map;

import org.json.JSONObject;

public class VideoPlayerComponent extends SimpleViewManager<PlayerView> implements LifecycleEventListener {

    private static final String REACT_CLASS = "ExoPlayer";
    private final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    ReactApplicationContext mCallerContext;

    /**
     * Created once per view in createViewInstance and handed to every stream player built
     * afterwards; the intro player uses the builder's own default selector instead.
     */
    private DefaultTrackSelector trackSelector;

    /**
     * Built in createViewInstance after userAgent is set, and shared by the chunk, HLS and
     * progressive factories in buildMediaSource.
     */
    private DataSource.Factory mediaDataSourceFactory;
    /**
     * Holds the most recently created view; every rebuild attaches its player here, so nothing can
     * be built before createViewInstance has run.
     */
    private PlayerView playerView;
    /**
     * Each build path is preceded by releasePlayer, which releases and nulls this, so only one
     * player is alive at a time.
     */
    private SimpleExoPlayer player;
    private MediaSource mediaSource;
    private String userAgent;

    PallyconWVMSDK WVMAgent = null;
    String siteId = "YOUR_SITE_ID";
    String siteKey = "YOUR_SITE_KEY";

    //drm

    String url = "";
    /**
     * Last values read from drmoptions; onHostResume and the behind-live-window recovery rebuild
     * from these, and buildMediaSource reads userId, cid and token from these fields rather than
     * from its caller's arguments.
     */
    String cid = "";
    String userId = "";
    String token = "";
    String resizeMode = "";
    /**
     * Defaults used until drmoptions supplies values; they go to DefaultLoadControl in the order
     * min, max, before-playback and after-rebuffer.
     */
    int minBufferMs = 5000;
    int maxBufferMs = 10000;
    int bufferForPlaybackMs = 800;
    int bufferForPlaybackAfterRebufferMs = 1750;

    public VideoPlayerComponent(ReactApplicationContext context) {
        mCallerContext = context;
        mCallerContext.addLifecycleEventListener(this);
    }

    /**
     * Attached only to players built by the nine-argument initializePlayer, so the intro clip
     * sends no states and never changes keep-screen-on.
     */
    Player.EventListener playerEventListener = new Player.EventListener() {

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                    .getInstance(mCallerContext.getApplicationContext());
            Intent messageIntent = new Intent("video-player");
            // Renderer, source and unexpected failures broadcast 11, 10 and 12; any other error
            // type sends nothing but still reaches the recovery check below.
            if (error.type == ExoPlaybackException.TYPE_RENDERER) {
                System.out.println("RENDERER ERROR: ");
                messageIntent.putExtra("state", 11);
                localBroadcastManager.sendBroadcast(messageIntent);
            } else if (error.type == ExoPlaybackException.TYPE_SOURCE) {
                messageIntent.putExtra("state", 10);
                System.out.println("SOURCE ERROR: ");
                localBroadcastManager.sendBroadcast(messageIntent);
            } else if (error.type == ExoPlaybackException.TYPE_UNEXPECTED) {
                System.out.println("UNEXPECTED: ");
                messageIntent.putExtra("state", 12);
                localBroadcastManager.sendBroadcast(messageIntent);
            }

            // A live stream that fell behind its window gets a fresh player built from the stored
            // settings; any other error leaves the failed player in place.
            if (isBehindLiveWindow(error)) {
                releasePlayer();
                initializePallycon();
                initializePlayer(url, cid, userId, token, resizeMode, minBufferMs, maxBufferMs, bufferForPlaybackMs,
                        bufferForPlaybackAfterRebufferMs);

            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                    .getInstance(mCallerContext.getApplicationContext());
            Intent messageIntent = new Intent("video-player");
            // BUFFERING sends 22 when isPlaying is true and 21 otherwise, READY sends 3 and IDLE
            // sends 1; ENDED falls through with no broadcast.
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    System.out.println("BUFFERING: " + player.isPlaying());
                    messageIntent.putExtra("state", player.isPlaying() ? 22 : 21);
                    localBroadcastManager.sendBroadcast(messageIntent);
                    break;
                case Player.STATE_READY:
                    System.out.println("READY: " + playWhenReady);
                    messageIntent.putExtra("state", 3);
                    localBroadcastManager.sendBroadcast(messageIntent);
                    break;
                case Player.STATE_IDLE:
                    System.out.println("IDLE: " + playWhenReady);
                    messageIntent.putExtra("state", 1);
                    localBroadcastManager.sendBroadcast(messageIntent);
                    break;
            }

            // The screen stays on only for BUFFERING or READY with playWhenReady set; for example
            // READY with playWhenReady false turns it off.
            if (playerView != null) {
                if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED || !playWhenReady)
                    playerView.setKeepScreenOn(false);
                else
                    playerView.setKeepScreenOn(true);
            }
        }
    };

    /**
     * Only prints DRM events to standard output; none of them affects playback or the broadcast
     * states.
     */
    private PallyconEventListener pallyconEventListener = new PallyconEventListener() {
        @Override
        public void onDrmKeysLoaded(Map<String, String> map) {
            System.out.println("DRM KEYS LOADED");
            System.out.println(map);
        }

        @Override
        public void onDrmSessionManagerError(Exception e) {

            System.out.println("DRM SESSION MANAGER ERROR");
            System.out.println(e.getMessage());
        }

        @Override
        public void onDrmKeysRestored() {
            System.out.println("DRM KEYS RESTORED");
        }

        @Override
        public void onDrmKeysRemoved() {
            System.out.println("DRM KEYS REMOVED");
        }
    };

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Only source errors qualify. The whole cause chain is walked for a behind-live-window
     * exception; other failures, such as an HTTP error, would only fail again on a rebuild.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        // Every error that reaches onPlayerError is logged here, whatever its type.
        Log.e("ExoPlayer Exception", e.toString());
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    @Override
    protected PlayerView createViewInstance(ThemedReactContext themedReactContext) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);
        playerView = new PlayerView(mCallerContext);
        playerView.requestFocus();
        playerView.setShutterBackgroundColor(Color.TRANSPARENT);
        // Keeps the last frame on screen while the player is swapped, so a release and rebuild
        // don't blank the view.
        playerView.setKeepContentOnPlayerReset(true);
        playerView.setUseController(false);

        // Must come before buildDataSourceFactory, because the HTTP factory takes the user agent
        // when it is built.
        userAgent = Util.getUserAgent(mCallerContext, "UlkaExoPlayer");
        mediaDataSourceFactory = buildDataSourceFactory(false);
        trackSelector = new DefaultTrackSelector();
        return playerView;
    }

    @Override
    public void onDropViewInstance(PlayerView playerView) {
        // Only the player goes; the stored url and settings stay for a later view or resume.
        releasePlayer();
    }

    @ReactProp(name = "drmoptions")
    public void setDrmOptions(PlayerView playerView, ReadableMap drmoptions){
        try{
            // Expects the map's string form to wrap its entries under a "NativeMap" key; every key
            // read below is required.
            JSONObject jsonObject = new JSONObject(drmoptions.toString()).getJSONObject("NativeMap");
            url = jsonObject.getString("url");
            cid = jsonObject.getString("cid");
            userId = jsonObject.getString("userId");
            token = jsonObject.getString("token");
            resizeMode = jsonObject.getString("resizeMode");
            minBufferMs = jsonObject.getInt("minBufferMs");
            maxBufferMs = jsonObject.getInt("maxBufferMs");
            bufferForPlaybackMs = jsonObject.getInt("bufferForPlaybackMs");
            bufferForPlaybackAfterRebufferMs = jsonObject.getInt("bufferForPlaybackAfterRebufferMs");

            // A missing key or non-integer buffer value throws before this point, so fields
            // assigned earlier keep their new values but no player is rebuilt; build failures
            // below are caught the same way.
            releasePlayer();
            initializePallycon();
            initializePlayer(url, cid, userId, token, resizeMode, minBufferMs, maxBufferMs, bufferForPlaybackMs,
                    bufferForPlaybackAfterRebufferMs);

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The map's contents are not read. Any change plays the bundled intro asset in a loop, and
     * clears the stored url so that a resume plays the intro again.
     */
    @ReactProp(name = "options")
    public void setOptions(PlayerView playerView, ReadableMap options) {
        try{
            // Clearing url is what sends onHostResume down the intro branch.
            url = "";
            releasePlayer();
            initializePallycon();
            initializePlayer();

        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initializePallycon() {

        try {
            // Runs before every build because buildMediaSource asks WVMAgent for the DRM session
            // manager; init failures are only printed.
            WVMAgent = PallyconWVMSDKFactory.getInstance(mCallerContext);
            WVMAgent.init(mCallerContext, null, siteId, siteKey);

            /*
              set callback for logging DRM events
            */

           WVMAgent.setPallyconEventListener(pallyconEventListener);

        } catch (PallyconDrmException e) {
           e.printStackTrace();
        } catch (UnAuthorizedDeviceException e) {
            e.printStackTrace();
        }
    }

    private void initializePlayer(String url, String cid, String userId, String token, String resizeMode, int minBufferMs,
                                  int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
        // Only "contain" letterboxes with FIT; any other value, including an empty string, fills
        // the view.
        if (resizeMode.equals("contain")) {
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        } else {
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        }

        DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
        // The builder checks these: min must be at least both playback thresholds and max at least
        // min, else it throws.
        loadControlBuilder.setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs,
                bufferForPlaybackAfterRebufferMs);

        DefaultLoadControl loadControl = loadControlBuilder.build();

        Uri videoUri = Uri.parse(url);

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(mCallerContext);
        // Uses the shared trackSelector and the custom load control, unlike the intro player.
        player = new SimpleExoPlayer.Builder(mCallerContext, renderersFactory).setLoadControl(loadControl)
                .setTrackSelector(trackSelector).build();
        player.addListener(playerEventListener);

        playerView.setPlayer(player);
        // Set before prepare so playback begins once bufferForPlaybackMs of media is loaded,
        // without a separate play call.
        player.setPlayWhenReady(true);

        mediaSource = buildMediaSource(videoUri, null);
        // This prepare overload both sets the source and starts loading it.
        player.prepare(mediaSource);
    }

    private void initializePlayer() {

        // The asset is opened only so getUri can report its URI, which the source reports while
        // open; it is closed again once the media source is built.
        DataSpec dataSpec = new DataSpec(Uri.parse("asset:///intro.mp4"));
        AssetDataSource assetDataSource = new AssetDataSource(mCallerContext);
        try {
            assetDataSource.open(dataSpec);
        } catch (AssetDataSource.AssetDataSourceException e) {
            e.printStackTrace();
        }
        // Built with default load control, renderers and track selector and without
        // playerEventListener.
        player = new SimpleExoPlayer.Builder(mCallerContext).build();

        // A later stream build resets the resize mode but not these black colours or the artwork
        // setting.
        playerView.setShutterBackgroundColor(Color.BLACK);
        playerView.setBackgroundColor(Color.BLACK);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        playerView.setUseArtwork(true);

        playerView.setPlayer(player);
        // Loops the clip until the next release.
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.setPlayWhenReady(true);
        // Goes through the same buildMediaSource as streams; the intro.mp4 asset URI infers as
        // TYPE_OTHER and gets a progressive source.
        mediaSource = buildMediaSource(assetDataSource.getUri(), null);
        try {
            assetDataSource.close();
        } catch (AssetDataSource.AssetDataSourceException e) {
            e.printStackTrace();
        }
        player.setMediaSource(mediaSource);
        player.prepare();
    }

    @ReactMethod
    private void releasePlayer() {
        // The null check turns repeat calls into no-ops, so lifecycle callbacks and rebuild paths
        // can call this without tracking state.
        if (player != null) {
            player.release();
            player = null;
        }
    }


    private MediaSource buildMediaSource(Uri uri, @Nullable String overrideExtension) {
        // Decided by the URI's extension: a path ending in .mpd gives DASH, .m3u8 gives HLS, a
        // Smooth Streaming manifest path gives SS, and anything else, such as .mp4, gives
        // TYPE_OTHER.
        @C.ContentType int type = Util.inferContentType(uri, overrideExtension);

        DrmSessionManager drmSessionManager = null;

        // A Widevine session manager is requested for every URI, intro included; if the SDK
        // throws, it stays null. Only the DASH factory receives it.
        try {

            String widevineUrl = "https://license.pallycon.com/ri/licenseManager.do";
            drmSessionManager = WVMAgent.createDrmSessionManagerByToken(C.WIDEVINE_UUID, widevineUrl, uri, userId, cid,
                    token, true);

        } catch (PallyconDrmException e) {
            e.printStackTrace();
        }

        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).build();

        // Each branch sets DefaultLoadErrorHandlingPolicy(3), a minimum of three retries per
        // failing load before the error surfaces.
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false))
                        .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(3))
                        .setDrmSessionManager(drmSessionManager).createMediaSource(mediaItem);

            case C.TYPE_SS:
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false))
                        .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(3))
                        .createMediaSource(mediaItem);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mediaDataSourceFactory)
                        .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(3))
                        .createMediaSource(mediaItem);

            case C.TYPE_OTHER:

                return new ProgressiveMediaSource.Factory(mediaDataSourceFactory)
                        .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(3))
                        .createMediaSource(mediaItem);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        // Every caller passes false, which gives a null listener, so these loads report no
        // transfers.
        return buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    public DataSource.Factory buildDataSourceFactory(TransferListener listener) {
        // Local schemes such as asset, file and content are served directly; http and https
        // requests go to the HTTP factory below.
        return new DefaultDataSourceFactory(mCallerContext, listener, buildHttpDataSourceFactory(listener));
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory(TransferListener listener) {
        // 5000 ms connect and 8000 ms read timeouts; false refuses redirects that switch between
        // http and https.
        return new DefaultHttpDataSourceFactory(userAgent, listener, 5000, 8000, false);

    }

    /**
     * Rebuilds only once a view exists. Playback starts again from the stored url rather than the
     * released position, or with the intro while no drmoptions gave a url.
     */
    @Override
    public void onHostResume() {
        if (playerView != null) {
            releasePlayer();
            initializePallycon();
            if (url.isEmpty()) {
                initializePlayer();
            } else {
                initializePlayer(url, cid, userId, token, resizeMode, minBufferMs, maxBufferMs, bufferForPlaybackMs,
                        bufferForPlaybackAfterRebufferMs);
            }
        }
    }

    @Override
    public void onHostPause() {
        // Playback position is lost here, since the player is released rather than paused.
        releasePlayer();
    }

    @Override
    public void onHostDestroy() {
        // Leaves playerView and the stored settings untouched; only the player is released.
        releasePlayer();
    }

}
