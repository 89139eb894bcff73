/*
 * Tests InjectorService's payload placeholders and its proxy tunnel type against a local peer.
 * peer() accepts one connection on a free port, copies the request head up to the blank line into
 * head, answers 200 OK and then reads until the socket closes; settings() fills VpnSettings with
 * the given tunnel type, server host and TCP port.
 */
package com.eltatia.tunnel.procode.service;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import unnamed.VpnSettings;

@RunWith(RobolectricTestRunner.class)
public class InjectorTest {
    private final StringBuilder head = new StringBuilder();

    private ServerSocket peer() throws Exception {
        ServerSocket ss = new ServerSocket(0);
        new Thread(() -> {
            try (Socket s = ss.accept()) {
                InputStream in = s.getInputStream();
                while (!head.toString().endsWith("\r\n\r\n"))
                    head.append((char) in.read());
                s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
                while (in.read() >= 0) ;
            } catch (Exception ignored) {
            }
        }).start();
        return ss;
    }

    private VpnSettings settings(int type, int port) throws Exception {
        InjectorService service = Robolectric.buildService(InjectorService.class).create().get();
        VpnSettings s = VpnSettings.getInstance(service);
        s.setTunnelType(type);
        // A .invalid name never resolves, so the test also shows the connection goes to the proxy,
        // not the server.
        s.setServer(new JSONObject().put("ServerHostND", "server.invalid"));
        s.setTcpPort(String.valueOf(port));
        s.setSniHost("");
        return s;
    }

    @Test
    public void placeholdersAreFilled() {
        // [eltatia] becomes the host argument, [tk] becomes server:port and [crlf] becomes CRLF,
        // so srv and 80 give Host: srv:80.
        assertEquals("GET wss://bug.example HTTP/1.1\r\nHost: srv:80\r\n\r\n",
                InjectorService.formatPayload("GET wss://[eltatia] HTTP/1.1[crlf]Host: [tk][crlf][crlf]", "srv", 80, "bug.example"));
        // With an empty host argument, [eltatia] falls back to the server name.
        assertEquals("srv", InjectorService.formatPayload("[eltatia]", "srv", 80, ""));
    }

    @Test
    public void proxyTypeSendsThePayloadToTheTweaksProxyNotTheServer() throws Exception {
        ServerSocket proxy = peer();
        VpnSettings s = settings(2, 1194);
        s.setProxyHost("127.0.0.1");
        s.setProxyPort(String.valueOf(proxy.getLocalPort()));
        s.setPayload("CONNECT [tk] HTTP/1.1[crlf][crlf]");
        Socket up = new InjectorService().openUpstream(s);
        assertEquals("CONNECT server.invalid:1194 HTTP/1.1\r\n\r\n", head.toString());
        up.close();
        proxy.close();
    }
}
