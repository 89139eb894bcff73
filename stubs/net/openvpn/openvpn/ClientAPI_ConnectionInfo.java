// Stand-in for the OpenVPN 3 core's Java API (its native library can't be had here): it opens the
// profile's TCP connection through its http-proxy, reports events and counts bytes; no VPN crypto.
package net.openvpn.openvpn;

public class ClientAPI_ConnectionInfo {
    String user = "", serverHost = "", serverPort = "", serverProto = "", serverIp = "", vpnIp4 = "", vpnIp6 = "", clientIp = "";

    public String getUser() {
        return user;
    }

    public String getServerHost() {
        return serverHost;
    }

    public String getServerPort() {
        return serverPort;
    }

    public String getServerProto() {
        return serverProto;
    }

    public String getServerIp() {
        return serverIp;
    }

    public String getVpnIp4() {
        return vpnIp4;
    }

    public String getVpnIp6() {
        return vpnIp6;
    }

    public String getClientIp() {
        return clientIp;
    }
}
