// Stand-in for the DNSTT client (outside code that can't be had here): it opens the connection to the
// server directly instead of tunnelling it through DNS queries to the resolver with the server's key.
package dnstt;

import java.net.Socket;

public class DnsttClient {
    public static Socket connect(String resolver, String publicKey, String host, int port) throws Exception {
        if (resolver.isEmpty() || publicKey.isEmpty())
            throw new Exception("DNSTT needs a resolver and the server's public key");
        return new Socket(host, port);
    }
}
