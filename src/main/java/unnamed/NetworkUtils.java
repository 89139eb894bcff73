/*
 * Picks a private /24 network that no local interface already uses, and probes for a free local
 * TCP port.
 */
package unnamed;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Collections;

public class NetworkUtils {
    public static class Address {
        public final String ip, subnet, gateway;
        public final int prefix;

        Address(String base) {
            subnet = base + "0";
            ip = base + "1";
            gateway = base + "2";
            prefix = 24;
        }
    }

    private static final String[] CANDIDATES = {"172.19.0.", "192.168.254.", "172.31.254."};

    public static Address detect() {
        for (String base : CANDIDATES) {
            if (!inUse(base))
                return new Address(base);
        }
        // When every candidate is in use, the first one is returned anyway.
        return new Address(CANDIDATES[0]);
    }

    /**
     * Matches the text prefix of each interface address; an error while listing interfaces counts
     * as not in use.
     */
    private static boolean inUse(String base) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress a : Collections.list(nif.getInetAddresses()))
                    if (a.getHostAddress().startsWith(base))
                        return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    public static int findFreePort(int start, int count) {
        for (int port = start; port < start + count; port++) {
            // A port counts as free if a server socket can bind to it; the socket closes at once.
            // start 8080 with count 3 tries 8080 to 8082 and gives -1 if all are taken.
            try (ServerSocket s = new ServerSocket(port)) {
                return port;
            } catch (Exception ignored) {
            }
        }
        return -1;
    }
}
