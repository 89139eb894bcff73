package com.eltatia.tunnel.procode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.cyberic.probasi.R;
import com.eltatia.tunnel.procode.activities.OpenVPNClient;
import com.eltatia.tunnel.procode.service.InjectorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import panel.PanelServer;
import unnamed.VpnSettings;

@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    private static final String CONFIG = "{\"Version\":\"%s\",\"Notes\":\"More servers\",\"Servers\":[{\"Name\":\"Here\",\"ServerHostND\":\"127.0.0.1\","
            + "\"OpenVPNTCPPort\":\"%s\",\"OpenVPNSSLPort\":\"1\"}],\"Networks\":[{\"Name\":\"Direct\",\"TunnelType\":0,\"PayloadMode\":0}]}";
    private PanelServer panel;
    private ServerSocket upstream;
    private final Host host = new Host();

    private OpenVPNClient launch(String version, String users) throws Exception {
        File dir = Files.createTempDirectory("panel").toFile();
        File config = new File(dir, "config.json"), userFile = new File(dir, "users.txt");
        upstream = new ServerSocket(0); // a VPN server on this machine: its connections are taken
        Files.write(config.toPath(), String.format(CONFIG, version, upstream.getLocalPort()).getBytes());
        host.config("{\"Name\":\"Here\",\"ServerHostND\":\"127.0.0.1\",\"OpenVPNTCPPort\":\"" + upstream.getLocalPort() + "\",\"OpenVPNSSLPort\":\"1\"}", "{\"Name\":\"Direct\",\"TunnelType\":0,\"PayloadMode\":0}");
        Files.write(userFile.toPath(), users.getBytes());
        panel = new PanelServer(0, config, userFile);
        panel.start();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("panel_url", "http://127.0.0.1:" + panel.getPort()).apply();
        return host.launch(new Intent()).get();
    }

    @After
    public void stop() throws Exception {
        panel.close();
        upstream.close();
    }

    @Test
    public void aNewerConfigIsOfferedThenNoUpdateThenAnErrorWhenThePanelIsDown() throws Exception {
        OpenVPNClient a = launch("2.0", "");
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        a.findViewById(R.id.connect).performClick();
        TextView status = a.findViewById(R.id.status);
        host.runUntil(() -> status.getText().toString().equals("Connected"));
        assertTrue(((TextView) dialog.findViewById(R.id.confimsg)).getText().toString().contains("2.0"));
        File servers = new File(a.getFilesDir(), "Servers.js");
        assertEquals("2.0", new JSONObject(new String(Files.readAllBytes(servers.toPath()))).getString("Version"));
        dialog.findViewById(R.id.appButton1).performClick();
        assertEquals("2.0", VpnSettings.getInstance(a).getConfigVersion());
        assertEquals(0, a.getFilesDir().list((d, name) -> name.endsWith(".ovpn")).length);

        shadowOf(a).clickMenuItem(R.id.menu_update);
        host.runUntil(() -> ShadowToast.showedToast("No Update Available!"));
        assertTrue(ShadowToast.showedToast("No Update Available!"));

        panel.close();
        shadowOf(a).clickMenuItem(R.id.menu_update);
        host.runUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Update check failed"));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Update check failed"));
        // a failed check leaves the tunnel alone
        assertEquals("Connected", status.getText().toString());
        assertTrue(a.isVpnRunning() && InjectorService.isRunning);
    }

    @Test
    public void connectShowsTheAccountsExpiryOrThePanelsMessage() throws Exception {
        Date expiry = new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        OpenVPNClient a = launch("1.0", "alice se cret& " + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(expiry) + " 11:30:00\n");
        TextView expire = a.findViewById(R.id.expireDate);
        ((TextView) a.findViewById(R.id.tk_username)).setText("alice");
        ((TextView) a.findViewById(R.id.tk_password)).setText("se cret&");
        a.findViewById(R.id.connect).performClick();
        host.runUntil(() -> expire.getText().toString().startsWith("Expire Date"));
        String day = new SimpleDateFormat("MMMM dd, yyyy").format(expiry);
        assertTrue(expire.getText().toString(), expire.getText().toString().matches("Expire Date: " + day + " \\| (29|30) Days Left"));

        ((TextView) a.findViewById(R.id.tk_password)).setText("wrong");
        a.findViewById(R.id.connect).performClick();
        host.runUntil(() -> ShadowToast.showedToast("Wrong password"));
        assertTrue(ShadowToast.showedToast("Wrong password"));
    }
}
