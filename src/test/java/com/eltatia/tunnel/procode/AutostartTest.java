/*
 * Exercises the autostart extra that names a profile. An unknown name must raise a "Profile not
 * found" dialog whose message is that name. A known name with saved credentials must reach
 * Connected with the injector service running, against a local server that accepts connections and
 * silently drains them.
 */
package com.eltatia.tunnel.procode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.cyberic.probasi.R;

import com.eltatia.tunnel.procode.activities.OpenVPNClient;
import com.eltatia.tunnel.procode.service.InjectorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class AutostartTest {
    @Test
    public void anUnknownProfileNameShowsProfileNotFound() throws Exception {
        new Host().launch(new Intent().putExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME", "Nowhere"));
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Profile not found", Shadows.shadowOf(d).getTitle().toString());
        assertEquals("Nowhere", Shadows.shadowOf(d).getMessage().toString());
    }

    @Test
    public void aKnownProfileWithSavedCredentialsConnectsThroughTheInjector() throws Exception {
        // Port 0 lets the system pick a free port. Each accepted socket gets its own reader that
        // discards bytes until end of stream, so the connection stays open and no reply is sent;
        // the accept loop ends when close() makes accept() throw.
        ServerSocket ss = new ServerSocket(0);
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = ss.accept();
                    new Thread(() -> {
                        try {
                            while (s.getInputStream().read() >= 0) ;
                        } catch (Exception ignored) {
                        }
                    }).start();
                }
            } catch (Exception ignored) {
            }
        }).start();
        // The port is quoted because the config carries ports as JSON strings.
        String port = "\"" + ss.getLocalPort() + "\"";
        Host host = new Host();
        host.config("{\"Name\":\"Here\",\"ServerHostND\":\"127.0.0.1\",\"OpenVPNTCPPort\":" + port + ",\"OpenVPNSSLPort\":" + port + "},"
                + "{\"Name\":\"There\",\"ServerHostND\":\"127.0.0.1\",\"OpenVPNTCPPort\":" + port + ",\"OpenVPNSSLPort\":" + port + "}", "{\"Name\":\"Direct\",\"TunnelType\":0,\"PayloadMode\":0}");
        // Both profiles get username "u", password saving on and password "p", keyed by profile
        // name, so the credentials of "Here" are already saved when autostart runs.
        for (String server : new String[]{"Here", "There"})
            PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(server + ".username", "u")
                    .putBoolean(server + ".auth_password_save", true).putString("cred.auth." + server, "p").apply();
        OpenVPNClient a = host.launch(new Intent().putExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME", "Here")).get();
        TextView status = a.findViewById(R.id.status);
        // runUntil stops after ten rounds even without success, so the assertEquals below is what
        // reports a missing Connected.
        host.runUntil(() -> status.getText().toString().equals("Connected"));
        assertEquals("Connected", status.getText().toString());
        assertTrue(InjectorService.isRunning);
        ss.close();
    }
}
