package com.eltatia.tunnel.procode;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.eltatia.tunnel.procode.activities.OpenVPNClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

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
    public void aKnownProfileWithSavedCredentialsConnectsAtOnce() throws Exception {
        Host host = new Host();
        host.config("{\"Name\":\"Here\",\"ServerHostND\":\"127.0.0.1\",\"OpenVPNTCPPort\":\"1\",\"OpenVPNSSLPort\":\"1\"},"
                + "{\"Name\":\"There\",\"ServerHostND\":\"127.0.0.1\",\"OpenVPNTCPPort\":\"1\",\"OpenVPNSSLPort\":\"1\"}", "{\"Name\":\"Direct\",\"TunnelType\":0,\"PayloadMode\":0}");
        for (String server : new String[]{"Here", "There"})
            PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(server + ".username", "u")
                    .putBoolean(server + ".auth_password_save", true).putString("cred.auth." + server, "p").apply();
        OpenVPNClient a = host.launch(new Intent().putExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME", "Here")).get();
        host.runUntil(() -> a.getServiceProfile() != null);
        assertEquals("Here", a.getServiceProfile().getName());
    }
}
