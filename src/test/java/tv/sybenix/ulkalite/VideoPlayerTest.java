/*
 * Tests the player view manager as React Native drives it. The view comes from
 * VideoPlayerComponent and props arrive as prop maps. A local HTTP server serves the intro.mp4
 * asset, so ExoPlayer loads a real stream. Events reach JS through the mock emitter. The order of
 * "state" emits and which player object the view holds show what the component did on each prop
 * and on host pause, resume and destroy. tearDown releases the player through onHostDestroy before
 * the server stops.
 */
package tv.sybenix.ulkalite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "ExoPlayer" view as React Native creates it and hands it props. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /** A prop map that prints like the bridge's ReadableNativeMap. */
    private static class NativeMap extends JavaOnlyMap {
        /**
         * Prints the entries as JSON inside the bridge's wrapper, for example { NativeMap:
         * {"url":"..."} }.
         */
        @Override
        public String toString() {
            return "{ NativeMap: " + new JSONObject(toHashMap()) + " }";
        }
    }

    /**
     * JUnit builds a new test object for every test, so each test counts only its own emits.
     */
    private final RCTDeviceEventEmitter js = mock(RCTDeviceEventEmitter.class);
    private final ReactApplicationContext context = Host.reactContext(js);
    private VideoPlayerComponent component;
    private PlayerView view;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Creates the app's modules on the same context before any view, as loading the package
        // list would.
        new UlkaLitePackage().createNativeModules(context);
        component = (VideoPlayerComponent) new VideoPlayerPackage().createViewManagers(context).get(0);
        // setUp builds a fresh view for each test through the component's own factory.
        view = component.createViewInstance(new ThemedReactContext(context, context));

        byte[] clip;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("intro.mp4")) {
            clip = in.readAllBytes();
        }
        // Port 0 lets the OS choose a free port, which drmOptions reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            // Sends the whole clip with its exact length; paths with no context get the server's
            // 404.
            exchange.sendResponseHeaders(200, clip.length);
            exchange.getResponseBody().write(clip);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releases the player before the server it streams from goes away.
        component.onHostDestroy();
        server.stop(0);
    }

    /**
     * The local server ignores cid, userId and token; the four buffer values, in milliseconds, are
     * what the first test checks.
     */
    private NativeMap drmOptions(String path, String resizeMode) {
        NativeMap options = new NativeMap();
        options.putString("url", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        options.putString("cid", "c1");
        options.putString("userId", "u1");
        options.putString("token", "t1");
        options.putString("resizeMode", resizeMode);
        options.putInt("minBufferMs", 4000);
        options.putInt("maxBufferMs", 9000);
        options.putInt("bufferForPlaybackMs", 700);
        options.putInt("bufferForPlaybackAfterRebufferMs", 1500);
        return options;
    }

    /**
     * Reads a private field by reflection on the owner's own class only, so a field declared in a
     * superclass is not found.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void streamPlaysFittedWithItsBuffersAndReportsBufferingThenReady() throws Exception {
        component.setDrmOptions(view, drmOptions("/clip.mp4", "contain"));

        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.getResizeMode());
        // Reaches the load control through the player's private fields, in the order player,
        // internalPlayer, loadControl.
        Object loadControl = field(field(field(view.getPlayer(), "player"), "internalPlayer"), "loadControl");
        // Each millisecond prop ends up in microseconds, for example 4000 ms becomes 4000000 us.
        assertEquals(4000000L, field(loadControl, "minBufferUs"));
        assertEquals(9000000L, field(loadControl, "maxBufferUs"));
        assertEquals(700000L, field(loadControl, "bufferForPlaybackUs"));
        assertEquals(1500000L, field(loadControl, "bufferForPlaybackAfterRebufferUs"));
        Host.await(() -> view.getPlayer().getPlaybackState() == Player.STATE_READY);
        // inOrder only checks that the 21 emit comes before the 3 emit; other emits may fall
        // between them.
        InOrder states = inOrder(js);
        states.verify(js).emit("state", 21);
        states.verify(js).emit("state", 3);

        // A new prop map on the same view switches the mode: cover maps to RESIZE_MODE_FILL and
        // contain to RESIZE_MODE_FIT.
        component.setDrmOptions(view, drmOptions("/clip.mp4", "cover"));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.getResizeMode());
    }

    @Test
    public void sourceErrorReportsWithoutRebuildingWhileABrokenPropChangesNothing() throws Exception {
        // A path the server doesn't know gives a load error; the test waits for any emit whose
        // second argument is 10, and then checks that the view kept the same player.
        component.setDrmOptions(view, drmOptions("/missing.mp4", "contain"));
        Player current = view.getPlayer();
        Host.await(() -> mockingDetails(js).getInvocations().stream()
                .anyMatch(call -> Integer.valueOf(10).equals(call.getArgument(1))));
        assertSame(current, view.getPlayer());

        // A map with only a url and none of the other keys must leave the current player
        // untouched.
        NativeMap broken = new NativeMap();
        broken.putString("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4");
        component.setDrmOptions(view, broken);
        assertSame(current, view.getPlayer());
    }

    @Test
    public void introReplacesAStreamLoopsOnABlackViewAndAgainOnResume() throws Exception {
        component.setDrmOptions(view, drmOptions("/clip.mp4", "contain"));
        // An empty options map plays the intro in place of the stream, repeating one item on a
        // black background.
        component.setOptions(view, new NativeMap());

        assertEquals(Player.REPEAT_MODE_ONE, view.getPlayer().getRepeatMode());
        assertEquals(Color.BLACK, ((ColorDrawable) view.getBackground()).getColor());
        Host.await(() -> view.getPlayer().getPlaybackState() == Player.STATE_READY);

        // After a pause and resume the intro still repeats and plays through to ready again.
        context.onHostPause();
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(Player.REPEAT_MODE_ONE, view.getPlayer().getRepeatMode());
        Host.await(() -> view.getPlayer().getPlaybackState() == Player.STATE_READY);
    }

    @Test
    public void pauseAndDestroyReleaseTheHostResumeRebuilds() throws Exception {
        component.setDrmOptions(view, drmOptions("/clip.mp4", "contain"));
        Player first = view.getPlayer();
        Host.await(() -> first.getPlaybackState() == Player.STATE_READY);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Resume rebuilds even without a pause before it: the view gets a new player and the old
        // one is left idle.
        context.onHostResume(activity);
        Player resumed = view.getPlayer();
        assertNotSame(first, resumed);
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        Host.await(() -> resumed.getPlaybackState() == Player.STATE_READY);

        // Pause releases the current player, leaving it idle.
        context.onHostPause();
        assertEquals(Player.STATE_IDLE, resumed.getPlaybackState());
        context.onHostResume(activity);
        Player again = view.getPlayer();
        Host.await(() -> again.getPlaybackState() == Player.STATE_READY);
        // Destroy releases the last player too.
        context.onHostDestroy();
        assertEquals(Player.STATE_IDLE, again.getPlaybackState());
    }
}
