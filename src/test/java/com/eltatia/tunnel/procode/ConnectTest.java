/*
 * Drives the connect flow end to end under Robolectric against small local servers. One
 * canned-answer server records the request head it receives. The tests check that the payload is
 * expanded and sent, and that a refused payload or a refused connection tears everything down with
 * a toast. They also check that an empty password stops before connecting, that the stored server
 * follows the selected profile, and that a status carrying information is shown.
 */
package com.eltatia.tunnel.procode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cyberic.probasi.R;
import com.eltatia.tunnel.procode.activities.OpenVPNClient;
import com.eltatia.tunnel.procode.service.InjectorService;
import com.eltatia.tunnel.procode.service.OpenVPNService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import unnamed.VpnSettings;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Appended to by the server thread and read by the test only after waiting, so it holds the
     * request head once the server has seen the blank line.
     */
    private final StringBuilder received = new StringBuilder();

    private ServerSocket server(String answer) throws Exception {
        // Serves a single connection. It reads one byte at a time until the request ends in CRLF
        // CRLF, sends the answer, then drains until the client closes, so the server never cuts
        // the tunnel itself.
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
        assertDisconnected(host, a);
        ss.close();
    }

    // all that connect started is stopped and the Connect button is back
    private static void assertDisconnected(Host host, OpenVPNClient a) throws Exception {
        TextView status = a.findViewById(R.id.status);
        // All three conditions are awaited together, so the asserts below see the settled state
        // and not one taken mid-teardown.
        host.runUntil(() -> !InjectorService.isRunning && !a.isVpnRunning() && status.getText().toString().equals("Disconnected"));
        assertEquals("Disconnected", status.getText().toString());
        assertFalse(InjectorService.isRunning);
        assertFalse(a.isVpnRunning());
        assertEquals(View.VISIBLE, a.findViewById(R.id.connect).getVisibility());
    }

    /**
     * Launches, clicks Connect and runs one round of loopers and services, without waiting for any
     * particular status.
     */
    private OpenVPNClient connect(Host host) throws Exception {
        OpenVPNClient a = host.launch(new Intent()).get();
        a.findViewById(R.id.connect).performClick();
        host.run();
        return a;
    }

    @Test
    public void aRefusedPayloadEndsTheConnection() throws Exception {
        // A 401 answer to the payload counts as a refusal; the client must disconnect and show an
        // authentication-failure toast.
        ServerSocket ss = server("HTTP/1.1 401 Unauthorized\r\n\r\n");
        Host host = withConfig(ss.getLocalPort(), "{\"Name\":\"Pay\",\"TunnelType\":1,\"PayloadMode\":0,\"Payload\":\"GET / HTTP/1.1[crlf][crlf]\"}");
        OpenVPNClient a = connect(host);
        assertDisconnected(host, a);
        assertTrue(ShadowToast.showedToast("Authenticationn failed"));
        ss.close();
    }

    @Test
    public void aServerThatRefusesTheConnectionEndsIt() throws Exception {
        ServerSocket ss = new ServerSocket(0);
        // Closing at once leaves the port with nothing listening, so the connection attempt is
        // refused.
        ss.close();
        Host host = withConfig(ss.getLocalPort(), "{\"Name\":\"Direct\",\"TunnelType\":0,\"PayloadMode\":0}");
        OpenVPNClient a = connect(host);
        assertDisconnected(host, a);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Injector: "));
    }

    @Test
    public void anEmptyPasswordIsRefused() throws Exception {
        // Port 1 is never dialled, since the empty password is rejected before connecting.
        Host host = withConfig(1, "{\"Name\":\"Direct\",\"TunnelType\":0,\"PayloadMode\":0}");
        OpenVPNClient a = host.launch(new Intent()).get();
        ((TextView) a.findViewById(R.id.tk_password)).setText("");
        a.findViewById(R.id.connect).performClick();
        host.run();
        assertTrue(ShadowToast.showedToast("Password empty!"));
        assertEquals(false, a.isVpnRunning());
    }

    @Test
    public void autoServerTunnelsToTheServerItsProfileNames() throws Exception {
        StringBuilder servers = new StringBuilder();
        // Ten profiles, S0 to S9, on TCP ports 1000 to 1009; each of the five startVpn calls must
        // store the server whose Name equals the selected profile name.
        for (int i = 0; i < 10; i++)
            servers.append(i == 0 ? "" : ",").append("{\"Name\":\"S" + i + "\",\"ServerHostND\":\"127.0.0.1\",\"OpenVPNTCPPort\":\"" + (1000 + i) + "\",\"OpenVPNSSLPort\":\"1\"}");
        Host host = new Host();
        host.config(servers.toString(), "{\"Name\":\"Direct\",\"TunnelType\":0,\"PayloadMode\":0}");
        OpenVPNClient a = host.launch(new Intent()).get();
        for (int i = 0; i < 5; i++) {
            a.startVpn();
            assertEquals(a.getSelectedProfileName(), VpnSettings.getInstance(a).getServer().getString("Name"));
        }
    }

    @Test
    public void aStatusWithInformationShowsIt() throws Exception {
        OpenVPNClient a = withConfig(1, "{\"Name\":\"Direct\",\"TunnelType\":0,\"PayloadMode\":0}").launch(new Intent()).get();
        // The expected text is the warning string followed by the information carried in the
        // event.
        a.onServiceStatus(new OpenVPNService.EventMsg(R.string.warn_msg, "TRANSPORT_ERROR Connection refused", 1));
        assertEquals("Warning : TRANSPORT_ERROR Connection refused", ((TextView) a.findViewById(R.id.status)).getText().toString());
    }
}
