/*
 * Receives Firebase Cloud Messaging callbacks and relays them inside the app through
 * LocalBroadcastManager. A new registration token goes out on its own action, while each data
 * message is turned into JSON and routed by its title field to a handler that parses the body
 * field as a JSON object and rebroadcasts it on one shared action, with the title as its type. The
 * on-screen display and fingerprint handlers first put the device MAC address in place of
 * placeholders, and channel-bound fingerprints are also saved to shared preferences. A parse
 * failure is printed and that message dropped.
 */
package tv.sybenix.ulkalite.firebase;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.sybenix.ulkalite.UtilsConstants;

public class FirebaseMessaging extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // The token is broadcast only within this process; receivers registered for the firebase
        // action read it from the fb extra.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        Intent intent = new Intent("firebase");
        intent.putExtra("fb", token);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages with an empty data map are ignored.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            System.out.println("FIREBASE : " + data.toString());
            handleMessage(data);
        }
    }

    private void handleMessage(Map<String, String> data) {
        try {
            JSONObject dataObject = new JSONObject(data);
            String title = dataObject.getString("title");
            // Titles other than these seven are dropped without any broadcast.
            switch (title) {
                case "FP":
                    fingerPrint(dataObject);
                    break;
                case "OSD":
                    onScreenDisplay(dataObject);
                    break;
                case "OTA":
                    ota(dataObject);
                    break;
                case "LOGOUT":
                    logout(dataObject);
                    break;
                case "REFRESH_PACKAGES":
                    refreshPackages(dataObject);
                    break;
                case "ACCOUNT_REFRESH":
                    accountRefresh(dataObject);
                    break;
                case "BLOCK":
                    block(dataObject);
                    break;
            }
        } catch (Exception e) {
            // A missing title or any other exception is only printed, so a malformed message never
            // propagates out of the service.
            e.printStackTrace();
        }
    }

    /**
     * Every relayed message uses this one action, so receivers tell messages apart by the type
     * extra and read the JSON string from data.
     */
    private void sendLocalBroadcast(String type, String data) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        Intent intent = new Intent("firebase-service-intents");
        intent.putExtra("type", type);
        intent.putExtra("data", data);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * BLOCK, REFRESH_PACKAGES, ACCOUNT_REFRESH, LOGOUT and OTA share this shape: the body string
     * must parse as a JSON object, which is rebroadcast re-serialised under the title; a body that
     * is not an object throws and nothing is sent.
     */
    private void block(JSONObject dataObject) {
        try {
            String body = dataObject.getString("body");
            JSONObject message = new JSONObject(body);
            String title = dataObject.getString("title");
            sendLocalBroadcast(title, message.toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private void refreshPackages(JSONObject dataObject) {
        try {
            String body = dataObject.getString("body");
            JSONObject message = new JSONObject(body);
            String title = dataObject.getString("title");
            sendLocalBroadcast(title, message.toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private void accountRefresh(JSONObject dataObject) {
        try {
            String body = dataObject.getString("body");
            JSONObject message = new JSONObject(body);
            String title = dataObject.getString("title");
            sendLocalBroadcast(title, message.toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private void logout(JSONObject dataObject) {
        try {
            String body = dataObject.getString("body");
            JSONObject message = new JSONObject(body);
            String title = dataObject.getString("title");
            sendLocalBroadcast(title, message.toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private void ota(JSONObject dataObject) {
        try {
            String body = dataObject.getString("body");
            JSONObject message = new JSONObject(body);

            String title = dataObject.getString("title");
            sendLocalBroadcast(title, message.toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private void onScreenDisplay(JSONObject dataObject) {
        try {
            String body = dataObject.getString("body");
            JSONObject message = new JSONObject(body);
            // The body must carry a content string, otherwise the whole message is dropped.
            String content = message.getString("content");
            // "**" in the content is a placeholder for the device MAC address without colons
            if (content.contains("**")) {
                String macAddress = UtilsConstants.getMacAddressSync(this);
                // Without a MAC address the placeholder stays in the content as received.
                if (macAddress != null && !macAddress.isEmpty()) {
                    // Colons are stripped, so AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF, and every **
                    // is replaced, e.g. ID ** gives ID AABBCCDDEEFF.
                    String mac = String.join("", macAddress.split(":"));
                    content = content.replace("**", mac);
                    message.put("content", content);
                }
            }

            String title = dataObject.getString("title");
            sendLocalBroadcast(title, message.toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private void fingerPrint(JSONObject dataObject) {
        try {
            String body = dataObject.getString("body");
            JSONObject message = new JSONObject(body);
            // channels and content are both required; a channels value whose text is not a JSON
            // array makes the JSONArray parse throw.
            String channels = message.getString("channels");
            JSONArray channelsArray = new JSONArray(channels);
            String content = message.getString("content");
            // "*" as the content means the device MAC address without colons
            if (content.equals("*")) {
                // Only an exact * is replaced, not a * inside longer text, unlike the ** handling
                // for on-screen display.
                String macAddress = UtilsConstants.getMacAddressSync(this);
                if (macAddress != null && !macAddress.isEmpty()) {
                    String mac = String.join("", macAddress.split(":"));
                    message.put("content", mac);
                }
            }

            // Channel-bound fingerprints are stored and broadcast as "CFP"
            if (channelsArray.length() > 0) {
                // Keeps only the latest channel fingerprint, overwriting any earlier one under the
                // cfp key; apply writes to disk asynchronously.
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ULKA_CFP", MODE_PRIVATE).edit();
                editor.putString("cfp", message.toString());
                editor.apply();
                sendLocalBroadcast("CFP", message.toString());
            } else {
                // An empty channels array sends the message under its own title, FP, and stores
                // nothing.
                String title = dataObject.getString("title");
                sendLocalBroadcast(title, message.toString());
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

}
