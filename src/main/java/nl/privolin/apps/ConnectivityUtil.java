/*
 * Tells whether some network interface other than loopback is up, using only java.net and no
 * Android connectivity service.
 */
package nl.privolin.apps;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    // Is a network interface other than loopback up?
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the host has no interfaces at all, which
            // counts as no network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interfaces to tell
        }
        return false;
    }
}
