/*
 * Finds the device's hardware address by walking every network interface and formatting each
 * six-byte address as upper-case hex pairs. eth0 returns at once; otherwise the first address seen
 * is kept. The context-taking variant returns the same value.
 */
package tv.sybenix.ulkalite;

import android.content.Context;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Device facts shared by the overlays and the push handler.
 */
public class UtilsConstants {

    /**
     * This device's MAC address as colon-separated hex, such as "AA:BB:CC:DD:EE:FF", read from its
     * network interfaces. The wired port eth0 wins; otherwise the first interface that has one.
     * Returns "" when no interface reports an address.
     */
    public static String getMacAddress() {
        String found = "";
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = networkInterface.getHardwareAddress();
                // Interfaces with no hardware address, such as loopback, or with an address that
                // isn't six bytes are skipped.
                if (address == null || address.length != 6) {
                    continue;
                }
                StringBuilder mac = new StringBuilder();
                for (byte b : address) {
                    if (mac.length() > 0) {
                        mac.append(':');
                    }
                    // %02X on a byte treats negatives as unsigned, so -1 prints as FF and 10
                    // prints as 0A.
                    mac.append(String.format("%02X", b));
                }
                if (networkInterface.getName().equals("eth0")) {
                    return mac.toString();
                }
                if (found.isEmpty()) {
                    found = mac.toString();
                }
            }
        } catch (SocketException e) {
            // A failure while listing interfaces returns whatever was found before it.
            e.printStackTrace();
        }
        return found;
    }

    /**
     * The same address as {@link #getMacAddress()}, for callers that hold a context.
     */
    public static String getMacAddressSync(Context context) {
        return getMacAddress();
    }
}
