package lex.mexicomusic.biz;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network checks for code that has no Context at hand.
 */
public class NetworkChecker {

    /**
     * True when any network interface is up. The loopback interface counts as well, because the
     * app also downloads from servers on this machine (localhost), which need nothing but
     * loopback.
     */
    static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp()) {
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
     * {@link #isAvailable()}.
     */
    static boolean isConnected() {
        return isAvailable();
    }
}
