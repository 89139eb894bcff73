package com.eltatia.tunnel.procode.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.eltatia.tunnel.procode.activities.ClientActivity;
import com.eltatia.tunnel.procode.activities.OpenVPNClient;
import com.eltatia.tunnel.procode.core.vpnutils.Hysteria;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import dnstt.DnsttClient;

import unnamed.VpnCallback;
import unnamed.VpnSettings;

public class InjectorService extends Service {
    /**
     * Fixed local port, used both for the bind and for the log line.
     */
    public static final int PORT = 8989;
    /**
     * Static so that startInjector can read it without a service instance; true only between a
     * successful bind and stop.
     */
    public static volatile boolean isRunning = false;
    /**
     * Used as a concurrent set: the values are always Boolean.TRUE and only the keys matter.
     */
    public static final ConcurrentHashMap<VpnCallback, Object> callbacks = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private ServerSocket server;
    /**
     * Set on the first successful client connection or when Hysteria starts, and cleared in stop.
     */
    private volatile boolean connected;
    /**
     * Volatile because Hysteria's onStop runs on its own thread and compares against this field to
     * tell a requested stop from one that happened by itself.
     */
    private volatile Hysteria hysteria;

    public static void startInjector(Context context) {
        // Only contexts that implement VpnCallback are registered; any other context is ignored.
        if (context instanceof VpnCallback) {
            VpnCallback callback = (VpnCallback) context;
            callbacks.put(callback, Boolean.TRUE);
            // A callback that registers while the tunnel is already up gets onConnected at once,
            // since that event went out before it joined.
            if (isRunning && ClientActivity.currentService != null && ClientActivity.currentService.connected)
                callback.onConnected();
        }
    }

    public static PendingIntent getConfigureIntent(Context context) {
        // With request code 0, repeated calls yield the same PendingIntent for OpenVPNClient.
        return PendingIntent.getActivity(context, 0, new Intent(context, OpenVPNClient.class), PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; the service is driven only through START and STOP
        // intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing; START_NOT_STICKY keeps the system from
        // restarting the service after it is killed.
        String action = intent == null ? null : intent.getAction();
        if ("START".equals(action)) {
            start();
        } else if ("STOP".equals(action)) {
            stop();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void tell(Consumer<VpnCallback> event) {
        // Events from socket or process threads still reach callbacks on the UI thread.
        main.post(() -> {
            for (VpnCallback c : callbacks.keySet())
                event.accept(c);
        });
    }

    private void start() {
        // Stopping first makes START restartable: an earlier listener and Hysteria process are
        // torn down before the port is bound again.
        stop();
        ClientActivity.currentService = this;
        try {
            server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        } catch (Exception e) {
            tell(c -> c.onError("Injector: " + e.getMessage()));
            return;
        }
        isRunning = true;
        OpenVPNService.addLog("Injector listening on 127.0.0.1:" + PORT);
        tell(VpnCallback::onConnecting);
        tell(VpnCallback::startVpnConnection);
        // The accept loop captures this socket rather than the field, so stop ends the loop by
        // closing the socket that accept waits on.
        ServerSocket listening = server;
        new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    // Each client gets its own handler thread; accept errors, including the one
                    // raised by closing the socket, are ignored, and the loop re-checks isClosed.
                    Socket client = listening.accept();
                    new Thread(() -> handle(client), "injector client").start();
                } catch (Exception ignored) {
                }
            }
        }, "injector").start();
        // Tunnel type 6 starts the Hysteria client alongside the listener.
        if (VpnSettings.getInstance(this).getTunnelType() == 6)
            startHysteria();
    }

    public void stop() {
        // Because of was, the disconnect event fires only for a service that was running; when
        // start calls stop on a fresh service, nothing is sent.
        boolean was = isRunning;
        isRunning = false;
        connected = false;
        try {
            if (server != null)
                server.close();
        } catch (Exception ignored) {
        }
        server = null;
        // The field is cleared before interrupt, so Hysteria's onStop sees a different object and
        // reports no error for this requested stop.
        Hysteria stopping = hysteria;
        if (stopping != null) {
            hysteria = null;
            stopping.interrupt();
            // SocksVPNService is sent DESTROY_SERVICE_BUILDER each time a Hysteria process is
            // stopped here.
            startService(new Intent(this, SocksVPNService.class).setAction("DESTROY_SERVICE_BUILDER"));
        }
        if (was) {
            OpenVPNService.addLog("Injector stopped");
            tell(VpnCallback::onDisconnected);
        }
    }

    private void startHysteria() {
        Hysteria started = new Hysteria(this, VpnSettings.getInstance(this));
        // onStop compares against this instance; a later start or stop replaces or clears the
        // field.
        hysteria = started;
        started.setOnHysteriaListener(new Hysteria.OnHysteriaListener() {
            @Override
            public void onStart() {
                OpenVPNService.addLog("hysteria started");
                // The tunnel counts as connected as soon as the process launches, before any
                // client relays traffic.
                connected = true;
                tell(VpnCallback::onConnected);
            }

            @Override
            public void onStop() {
                OpenVPNService.addLog("hysteria stopped");
                // ended by itself: the tunnel is torn down as on any error
                if (hysteria == started)
                    tell(c -> c.onError("Hysteria stopped"));
            }
        });
        started.start();
    }

    public static String formatPayload(String payload, String host, int port, String sni) {
        // For example, with host example.com, port 80 and an empty sni, CONNECT [tk]
        // HTTP/1.1[crlf]Host: [eltatia][crlf][crlf] becomes CONNECT example.com:80 HTTP/1.1, then
        // Host: example.com, each line ending in CRLF; an empty sni falls back to the host.
        return payload.replace("[crlf]", "\r\n").replace("[cr]", "\r").replace("[lf]", "\n")
                .replace("[tk]", host + ":" + port).replace("[eltatia]", sni.isEmpty() ? host : sni);
    }

    private void handle(Socket client) {
        Socket upstream = null;
        try {
            InputStream cin = client.getInputStream();
            // The client's request head is read and discarded; every client goes to the same
            // upstream taken from the settings.
            readHead(cin);
            upstream = openUpstream(VpnSettings.getInstance(this));
            // The success reply goes out only after the upstream is open, so a failed upstream
            // closes the client without sending a 200.
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            // The first relayed connection marks the tunnel connected; later clients do not repeat
            // the event.
            if (!connected) {
                connected = true;
                tell(VpnCallback::onConnected);
            }
            Socket up = upstream;
            // Client-to-upstream copying runs on a new thread while this thread copies
            // upstream-to-client; whichever side ends first closes both sockets, which ends the
            // other loop.
            new Thread(() -> relay(client, up), "injector up").start();
            relay(up, client);
        } catch (Exception e) {
            OpenVPNService.addLog("Injector: " + e.getMessage());
            tell(c -> c.onError("Injector: " + e.getMessage()));
            // On failure both sockets are closed here; once relaying has started, relay closes
            // them instead.
            close(client);
            close(upstream);
        }
    }

    Socket openUpstream(VpnSettings s) throws Exception {
        int type = s.getTunnelType();
        // Types 3, 4 and 5 use the SSL port setting and all other types the TCP port; for example,
        // type 4 with SSL port 443 connects to host:443.
        boolean ssl = type == 3 || type == 4 || type == 5;
        String host = s.getServerHost();
        int port = Integer.parseInt(ssl ? s.getSslPort() : s.getTcpPort());
        String sni = s.getSniHost();
        String payload = formatPayload(s.getPayload(), host, port, sni);
        Socket socket;
        switch (type) {
            // Type 1 opens plain TCP to the server, then sends the payload.
            case 1:
                socket = new Socket(host, port);
                sendPayload(socket, payload);
                return socket;
            // Type 2 opens plain TCP to the configured proxy instead of the server, then sends the
            // payload.
            case 2:
                socket = new Socket(s.getProxyHost(), Integer.parseInt(s.getProxyPort()));
                sendPayload(socket, payload);
                return socket;
            // Type 3 opens TLS straight to the server with the SNI name and sends no payload.
            case 3:
                return tls(new Socket(host, port), sni, host, port);
            // Type 4 opens TLS to the server, then sends the payload inside the TLS session.
            case 4:
                socket = tls(new Socket(host, port), sni, host, port);
                sendPayload(socket, payload);
                return socket;
            // Type 5 sends the payload to the proxy in the clear first, then layers TLS on that
            // same connection once the proxy has answered.
            case 5:
                socket = new Socket(s.getProxyHost(), Integer.parseInt(s.getProxyPort()));
                sendPayload(socket, payload);
                return tls(socket, sni, host, port);
            // Type 8 hands the connection to the DNSTT client, using the resolver and key
            // settings.
            case 8:
                return DnsttClient.connect(s.getDnsttDns(), s.getDnsttKey(), host, port);
            // Any other type, including 6, is a plain TCP connection with no payload.
            default:
                return new Socket(host, port);
        }
    }

    private void sendPayload(Socket socket, String payload) throws Exception {
        // An empty payload sends nothing and reads no answer, so the socket is returned untouched.
        if (payload.isEmpty())
            return;
        socket.getOutputStream().write(payload.getBytes("UTF-8"));
        socket.getOutputStream().flush();
        // The reply head is read up to the blank line, so the relayed stream starts after it; only
        // its status line is logged.
        String answer = readHead(socket.getInputStream());
        OpenVPNService.addLog("Payload answer: " + answer.split("\r\n")[0]);
        // A 401 or 407 anywhere in the head reports an auth failure to callbacks and aborts this
        // connection.
        if (answer.contains(" 401 ") || answer.contains(" 407 ")) {
            tell(VpnCallback::onAuthFailed);
            throw new Exception(answer.split("\r\n")[0]);
        }
    }

    // the SNI host is a front, so its certificate is not checked
    private static Socket tls(Socket plain, String sni, String host, int port) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

        }}, null);
        // With autoClose true, closing the TLS socket also closes the plain socket beneath it; an
        // empty SNI falls back to the host name.
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, sni.isEmpty() ? host : sni, port, true);
        // The handshake runs at once, so TLS failures surface here as exceptions and take handle's
        // error path.
        socket.startHandshake();
        return socket;
    }

    private static String readHead(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Reading one byte at a time consumes nothing past the blank line, which leaves the rest
        // for relay; for example, HTTP/1.1 200 OK followed by CRLF CRLF returns HTTP/1.1 200 OK.
        while (!sb.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            // Reaching end of stream before the blank line is an error.
            if (c < 0)
                throw new Exception("connection closed");
            sb.append((char) c);
        }
        return sb.substring(0, sb.length() - 4);
    }

    private static void relay(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            // A read returning 0 or -1 ends the copy; each chunk is flushed at once so small
            // writes are not held back.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (Exception ignored) {
        }
        // Closing both sockets on any exit also stops the opposite relay thread.
        close(from);
        close(to);
    }

    private static void close(Socket s) {
        try {
            if (s != null)
                s.close();
        } catch (Exception ignored) {
        }
    }
}
