package com.eltatia.tunnel.procode;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;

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
}
