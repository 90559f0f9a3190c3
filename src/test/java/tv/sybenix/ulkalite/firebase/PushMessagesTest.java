package tv.sybenix.ulkalite.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import tv.sybenix.ulkalite.FloatingBlockService;
import tv.sybenix.ulkalite.FloatingChannelFingerPrintService;
import tv.sybenix.ulkalite.FloatingFingerPrintService;
import tv.sybenix.ulkalite.FloatingLockService;
import tv.sybenix.ulkalite.FloatingOnScreenDisplayService;
import tv.sybenix.ulkalite.Host;
import tv.sybenix.ulkalite.MarqueeView;
import tv.sybenix.ulkalite.R;
import tv.sybenix.ulkalite.UlkaLitePackage;
import tv.sybenix.ulkalite.UtilsConstants;

/** A push, from FirebaseMessaging through FirebaseModule to the overlays and to JS. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    private final RCTDeviceEventEmitter js = mock(RCTDeviceEventEmitter.class);
    private final List<Boolean> locks = new ArrayList<>();
    private Context app;
    private FirebaseModule module;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        module = (FirebaseModule) new UlkaLitePackage().createNativeModules(Host.reactContext(js)).get(0);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                locks.add(intent.getBooleanExtra("lock", false));
            }
        }, new IntentFilter("lock-emitter"));
    }

    private void push(String title, String body) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("device");
        if (title != null) {
            message.addData("title", title).addData("body", body);
        }
        Robolectric.buildService(FirebaseMessaging.class).create().get().onMessageReceived(message.build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An overlay payload shown for one second, hidden for one, once, ending in an hour. */
    static JSONObject overlay(String content) throws Exception {
        String endTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3600000));
        return new JSONObject().put("duration", 1).put("interval", 1).put("showtimes", 1).put("content", content)
                .put("backgroundColor", "000000").put("backgroundAlpha", 20).put("fontColor", "FFFFFF")
                .put("fontAlpha", 0).put("fontSize", 20).put("lock", 0).put("endTime", endTime);
    }

    private static JSONObject fingerprint(String channels) throws Exception {
        return overlay("SUBSCRIBER 42").put("positionType", 1).put("posx", 30).put("posy", 40)
                .put("displayType", 0).put("channels", channels);
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void fingerprintShowsOnItsFirstTickThenClearsUnlocksAndStops() throws Exception {
        push("FP", fingerprint("[]").put("displayType", 1).put("lock", 1).toString());
        ServiceController<FloatingFingerPrintService> fp = Host.runStarted(FloatingFingerPrintService.class);

        TextView view = (TextView) Host.overlays().get(0);
        Host.await(() -> view.getVisibility() == View.VISIBLE);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(40, params.y);
        assertEquals(Base64.encodeToString("SUBSCRIBER 42".getBytes(), Base64.DEFAULT), view.getText().toString());

        Host.await(() -> shadowOf(fp.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs("ULKA_FP").getAll().isEmpty());
        assertEquals(List.of(true, false), locks);
    }

    @Test
    public void fingerprintPastItsEndTimeStopsOnItsFirstTick() throws Exception {
        push("FP", fingerprint("[]").put("endTime", "2020-01-01 00:00:00").toString());
        ServiceController<FloatingFingerPrintService> fp = Host.runStarted(FloatingFingerPrintService.class);

        Host.await(() -> shadowOf(fp.get()).isStoppedBySelf());
        assertTrue(prefs("ULKA_FP").getAll().isEmpty());
    }

    @Test
    public void channelFingerprintIsStoredAndShowsOnlyOnItsChannels() throws Exception {
        Promise promise = mock(Promise.class);
        module.cfpStartService(5, promise);
        verify(promise).reject("cfp", "no channel fingerprint available");

        String body = fingerprint("[5,7]").toString();
        push("FP", body);
        String stored = prefs("ULKA_CFP").getString("cfp", null);
        assertEquals(new JSONObject(body).toString(), stored);
        verify(js).emit("cfp", stored);

        module.cfpStartService(7, mock(Promise.class));
        ServiceController<FloatingChannelFingerPrintService> cfp = Host.runStarted(FloatingChannelFingerPrintService.class);
        TextView view = (TextView) Host.overlays().get(0);
        Host.await(() -> view.getVisibility() == View.VISIBLE);
        assertEquals("SUBSCRIBER 42", view.getText().toString());
        cfp.destroy();

        module.cfpStartService(9, mock(Promise.class));
        assertTrue(shadowOf(Host.runStarted(FloatingChannelFingerPrintService.class).get()).isStoppedBySelf());
    }

    @Test
    public void onScreenDisplayScrollsAStripOrCentresABoxAndFollowsItsTimeline() throws Exception {
        String mac = UtilsConstants.getMacAddress().replace(":", "");
        String content = mac.isEmpty() ? "ID **" : "ID " + mac;

        push("OSD", overlay("ID **").put("style", 0).put("styleValue", 1).toString());
        ServiceController<FloatingOnScreenDisplayService> strip = Host.runStarted(FloatingOnScreenDisplayService.class);
        View osd = Host.overlays().get(0);
        MarqueeView marquee = osd.findViewById(R.id.marquee);
        assertTrue(marquee.getText().toString().endsWith(content));
        Host.await(() -> osd.getVisibility() == View.VISIBLE && marquee.getScrollX() > 0);
        Host.await(() -> osd.getVisibility() == View.INVISIBLE);
        strip.destroy();

        push("OSD", overlay("NOTICE: 50% OFF").put("style", 1).put("styleValue", 1).toString());
        ServiceController<FloatingOnScreenDisplayService> box = Host.runStarted(FloatingOnScreenDisplayService.class);
        TextView boxView = (TextView) Host.overlays().get(0);
        Point screen = new Point();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screen);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) boxView.getLayoutParams();
        assertEquals(screen.x / 2, params.width);
        assertEquals(screen.x / 4, params.x);
        assertEquals(screen.y / 4, params.y);
        assertEquals("NOTICE: 50% OFF", boxView.getText().toString());
        Host.await(() -> boxView.getVisibility() == View.VISIBLE);
        box.destroy();
    }

    @Test
    public void aSecondPayloadReplacesTheRunningOverlayAndStartsItsOwnTimeline() throws Exception {
        // shown at tick 1, then hidden; the second payload is shown at ticks 1 and 2
        String first = fingerprint("[]").put("interval", 100).put("style", 1).put("styleValue", 1).toString();
        Intent second = new Intent().putExtra("name", new JSONObject(first).put("duration", 2).toString());
        String[][] services = {{FloatingFingerPrintService.class.getName(), "ULKA_FP", "fpRanTime"},
                {FloatingOnScreenDisplayService.class.getName(), "ULKA_OSD", "osdRanTime"}};
        for (String[] service : services) {
            ServiceController<? extends Service> controller = Robolectric.buildService(
                    Class.forName(service[0]).asSubclass(Service.class), new Intent().putExtra("name", first)).create().startCommand(0, 1);
            View shown = Host.overlays().get(0);
            Host.await(() -> shown.getVisibility() == View.INVISIBLE);
            Thread.sleep(500); // half way to the first timer's next tick

            long started = System.currentTimeMillis();
            controller.withIntent(second).startCommand(0, 2);
            assertEquals(1, Host.overlays().size());
            Host.await(() -> prefs(service[1]).getLong(service[2], 1) >= 3);
            assertTrue(System.currentTimeMillis() - started >= 900);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, Host.overlays().get(0).getVisibility());
            controller.destroy();
        }
    }

    @Test
    public void channelFingerprintKeepsOneOverlayAcrossChannelsAndUnlocksOffThem() throws Exception {
        prefs("ULKA_CFP").edit().putString("cfp", fingerprint("[5,7]").put("lock", 1).toString()).commit();
        ServiceController<FloatingChannelFingerPrintService> cfp = Robolectric.buildService(
                FloatingChannelFingerPrintService.class, new Intent().putExtra("name", 5)).create().startCommand(0, 1);
        cfp.withIntent(new Intent().putExtra("name", 7)).startCommand(0, 2);
        assertEquals(1, Host.overlays().size());
        cfp.destroy();

        Robolectric.buildService(FloatingChannelFingerPrintService.class, new Intent().putExtra("name", 9)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true, true, false, false), locks);
    }

    @Test
    public void anEndTimeInAnotherFormatShowsNothing() throws Exception {
        String payload = fingerprint("[5]").put("style", 1).put("styleValue", 1).put("endTime", "31/12/2030").toString();
        prefs("ULKA_CFP").edit().putString("cfp", payload).commit();
        Robolectric.buildService(FloatingFingerPrintService.class, new Intent().putExtra("name", payload)).create().startCommand(0, 1);
        Robolectric.buildService(FloatingOnScreenDisplayService.class, new Intent().putExtra("name", payload)).create().startCommand(0, 1);
        Robolectric.buildService(FloatingChannelFingerPrintService.class, new Intent().putExtra("name", 5)).create().startCommand(0, 1);
        assertTrue(Host.overlays().isEmpty());
    }

    @Test
    public void blockAndAccountLockShowFullScreenOrStop() {
        push("BLOCK", "{\"is_blocked\":1}");
        Host.runStarted(FloatingBlockService.class);
        View block = Host.overlays().get(0);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, block.getLayoutParams().height);
        assertEquals("BOX: " + UtilsConstants.getMacAddress(), ((TextView) block.findViewById(R.id.box)).getText().toString());
        verify(js).emit("block", "{\"is_blocked\":1}");

        push("ACCOUNT_REFRESH", "{\"account_lock\":1}");
        Host.runStarted(FloatingLockService.class);
        assertEquals(2, Host.overlays().size());
        verify(js).emit("account-refresh", "{\"account_lock\":1}");

        Host.drain(false);
        push("BLOCK", "{\"is_blocked\":0}");
        push("ACCOUNT_REFRESH", "{\"account_lock\":0}");
        assertTrue(Host.drain(false).keySet().containsAll(List.of(FloatingBlockService.class.getName(), FloatingLockService.class.getName())));
        assertTrue(Host.drain(true).isEmpty());
    }

    @Test
    public void otherTitlesGoToJsAndUnknownOnesDoNothing() {
        push("LOGOUT", "{\"reason\":\"admin\"}");
        push("OTA", "{\"version\":\"1.23\"}");
        push("REFRESH_PACKAGES", "{\"packages\":[1,2]}");
        verify(js).emit("logout", "{\"reason\":\"admin\"}");
        verify(js).emit("ota", "{\"version\":\"1.23\"}");
        verify(js).emit("refresh-packages", "{\"packages\":[1,2]}");

        RCTDeviceEventEmitter quiet = mock(RCTDeviceEventEmitter.class);
        new UlkaLitePackage().createNativeModules(Host.reactContext(quiet));
        push("WEATHER", "{\"sunny\":1}");
        push(null, null);
        verifyNoInteractions(quiet);
        assertTrue(Host.drain(true).isEmpty());
    }

    @Test
    public void jsStartsStopsAndClearsEachOverlay() throws Exception {
        String[][] overlays = {{"fp", "ULKA_FP", FloatingFingerPrintService.class.getName()},
                {"osd", "ULKA_OSD", FloatingOnScreenDisplayService.class.getName()},
                {"lock", "ULKA_LOCK", FloatingLockService.class.getName()},
                {"block", "ULKA_BLOCK", FloatingBlockService.class.getName()},
                {"cfp", "ULKA_CFP", FloatingChannelFingerPrintService.class.getName()}};
        for (String[] overlay : overlays) {
            Promise promise = mock(Promise.class);
            if (!overlay[0].equals("cfp")) {
                FirebaseModule.class.getMethod(overlay[0] + "StartService", String.class, Promise.class).invoke(module, "{}", promise);
                assertEquals("{}", Host.drain(true).get(overlay[2]).getStringExtra("name"));
            }
            FirebaseModule.class.getMethod(overlay[0] + "StopService", Promise.class).invoke(module, promise);
            assertTrue(Host.drain(false).containsKey(overlay[2]));
            prefs(overlay[1]).edit().putString("kept", "x").commit();
            FirebaseModule.class.getMethod(overlay[0] + "ClearService", Promise.class).invoke(module, promise);
            assertTrue(prefs(overlay[1]).getAll().isEmpty());
            verify(promise, times(overlay[0].equals("cfp") ? 2 : 3)).resolve("Success");
        }
    }
}
