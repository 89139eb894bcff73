// Stand-in for the OpenVPN 3 core's Java API (its native library can't be had here): it opens the
// profile's TCP connection through its http-proxy, reports events and counts bytes; no VPN crypto.
package net.openvpn.openvpn;

public class ClientAPI_TransportStats {
    long bytesIn, bytesOut;
    int lastPacketReceived = -1;

    public long getBytesIn() {
        return bytesIn;
    }

    public long getBytesOut() {
        return bytesOut;
    }

    public int getLastPacketReceived() {
        return lastPacketReceived;
    }
}
