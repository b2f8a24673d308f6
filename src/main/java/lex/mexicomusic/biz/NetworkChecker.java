package lex.mexicomusic.biz;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network checks for code that has no Context at hand.
 */
public class NetworkChecker {

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Without a Context there is no connectivity service to ask, so this is the same check as
     * isAvailable.
     */
    static boolean isConnected() {
        return isAvailable();
    }
}
