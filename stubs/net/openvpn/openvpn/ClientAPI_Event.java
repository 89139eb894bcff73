// Stand-in for the OpenVPN 3 core's Java API (its native library can't be had here): it opens the
// profile's TCP connection through its http-proxy, reports events and counts bytes; no VPN crypto.
package net.openvpn.openvpn;

public class ClientAPI_Event {
    final String name, info;
    final boolean error;

    ClientAPI_Event(String name, String info, boolean error) {
        this.name = name;
        this.info = info;
        this.error = error;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    public boolean getError() {
        return error;
    }
}
