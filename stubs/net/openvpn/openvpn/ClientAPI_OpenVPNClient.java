// Stand-in for the OpenVPN 3 core's Java API (its native library can't be had here): it opens the
// profile's TCP connection through its http-proxy, reports events and counts bytes; no VPN crypto.
package net.openvpn.openvpn;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class ClientAPI_OpenVPNClient {
    private String remoteHost, remotePort, proxyHost, proxyPort, username = "";
    private volatile Socket socket;
    private volatile boolean stopped;
    private final ClientAPI_ConnectionInfo info = new ClientAPI_ConnectionInfo();
    private final ClientAPI_TransportStats stats = new ClientAPI_TransportStats();
    private volatile long lastPacket;

    public abstract void event(ClientAPI_Event event);

    public abstract void log(String text);

    /**
     * Reads only the first remote line and the last http-proxy line and returns an error text or
     * null; OpenVPN 3 takes a ClientAPI_Config and returns a ClientAPI_EvalConfig.
     */
    public String eval_config(String profile) {
        for (String line : profile.split("\n")) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("remote") && w.length > 2 && remoteHost == null) {
                remoteHost = w[1];
                remotePort = w[2];
            } else if (w[0].equals("http-proxy") && w.length > 2) {
                proxyHost = w[1];
                proxyPort = w[2];
            }
        }
        return remoteHost == null ? "profile has no remote" : null;
    }

    /**
     * The password is dropped here; OpenVPN 3 sends both to the server.
     */
    public void provide_creds(String username, String password) {
        this.username = username == null ? "" : username;
    }

    public void connect() {
        event(new ClientAPI_Event("CONNECTING", "", false));
        try {
            boolean viaProxy = proxyHost != null;
            socket = new Socket(viaProxy ? proxyHost : remoteHost, Integer.parseInt(viaProxy ? proxyPort : remotePort));
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            if (viaProxy) {
                String request = "CONNECT " + remoteHost + ":" + remotePort + " HTTP/1.1\r\nHost: " + remoteHost + ":" + remotePort + "\r\n\r\n";
                out.write(request.getBytes());
                out.flush();
                stats.bytesOut += request.length();
                String status = readLine(in);
                while (readLine(in).length() > 0) ;
                if (!status.contains(" 200"))
                    throw new Exception("proxy refused: " + status);
            }
            info.user = username;
            info.serverHost = remoteHost;
            info.serverPort = remotePort;
            info.serverProto = "TCPv4";
            info.serverIp = socket.getInetAddress().getHostAddress();
            info.clientIp = socket.getLocalAddress().getHostAddress();
            event(new ClientAPI_Event("CONNECTED", username + "@" + remoteHost + ":" + remotePort, false));
            byte[] buf = new byte[4096];
            for (int n; !stopped && (n = in.read(buf)) > 0; ) {
                stats.bytesIn += n;
                lastPacket = System.currentTimeMillis();
            }
        } catch (Exception e) {
            if (!stopped)
                event(new ClientAPI_Event("TRANSPORT_ERROR", String.valueOf(e.getMessage()), true));
        }
        event(new ClientAPI_Event("DISCONNECTED", "", false));
    }

    private String readLine(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0)
                throw new Exception("connection closed");
            stats.bytesIn++;
            if (c != '\r')
                sb.append((char) c);
        }
        stats.bytesIn++;
        return sb.toString();
    }

    public void stop() {
        stopped = true;
        try {
            if (socket != null)
                socket.close();
        } catch (Exception ignored) {
        }
    }

    public ClientAPI_ConnectionInfo connection_info() {
        return info;
    }

    public ClientAPI_TransportStats transport_stats() {
        // Whole seconds since the last read; OpenVPN 3 reports this in 1/1024ths of a second.
        if (lastPacket > 0)
            stats.lastPacketReceived = (int) ((System.currentTimeMillis() - lastPacket) / 1000);
        return stats;
    }
}
