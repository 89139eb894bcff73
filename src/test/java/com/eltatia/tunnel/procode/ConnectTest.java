package com.eltatia.tunnel.procode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.cyberic.probasi.R;
import com.eltatia.tunnel.procode.activities.OpenVPNClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final StringBuilder received = new StringBuilder();

    private ServerSocket server(String answer) throws Exception {
        ServerSocket ss = new ServerSocket(0);
        new Thread(() -> {
            try {
                Socket s = ss.accept();
                InputStream in = s.getInputStream();
                while (!received.toString().endsWith("\r\n\r\n"))
                    received.append((char) in.read());
                s.getOutputStream().write(answer.getBytes());
                while (in.read() >= 0) ;
            } catch (Exception ignored) {
            }
        }).start();
        return ss;
    }

    private Host withConfig(int port, String network) throws Exception {
        Host host = new Host();
        host.config("{\"Name\":\"Here\",\"ServerHostND\":\"127.0.0.1\",\"OpenVPNTCPPort\":\"" + port + "\",\"OpenVPNSSLPort\":\"" + port + "\"}", network);
        return host;
    }

    @Test
    public void connectSendsThePayloadAndShowsConnectedThenDisconnects() throws Exception {
        ServerSocket ss = server("HTTP/1.1 200 OK\r\n\r\n");
        Host host = withConfig(ss.getLocalPort(), "{\"Name\":\"Pay\",\"TunnelType\":1,\"PayloadMode\":0,\"Payload\":\"GET / HTTP/1.1[crlf]Host: [tk][crlf][crlf]\"}");
        OpenVPNClient a = host.launch(new Intent()).get();
        a.findViewById(R.id.connect).performClick();
        TextView status = a.findViewById(R.id.status);
        host.runUntil(() -> status.getText().toString().equals("Connected"));
        assertEquals("GET / HTTP/1.1\r\nHost: 127.0.0.1:" + ss.getLocalPort() + "\r\n\r\n", received.toString());
        assertEquals("Connected", ((TextView) a.findViewById(R.id.status)).getText().toString());
        a.findViewById(R.id.disconnect).performClick();
        host.runUntil(() -> status.getText().toString().equals("Disconnected"));
        assertEquals("Disconnected", ((TextView) a.findViewById(R.id.status)).getText().toString());
        ss.close();
    }

    @Test
    public void anEmptyPasswordIsRefused() throws Exception {
        Host host = withConfig(1, "{\"Name\":\"Direct\",\"TunnelType\":0,\"PayloadMode\":0}");
        OpenVPNClient a = host.launch(new Intent()).get();
        ((TextView) a.findViewById(R.id.tk_password)).setText("");
        a.findViewById(R.id.connect).performClick();
        host.run();
        assertTrue(ShadowToast.showedToast("Password empty!"));
        assertEquals(false, a.isVpnRunning());
    }
}
