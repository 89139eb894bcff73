/*
 * Tests the custom tweak dialog. Saving a name and a payload adds the tweak to the networks
 * spinner at once, while empty fields add nothing and report which one is missing. Generate writes
 * a websocket upgrade payload for a reachable server.
 */
package com.eltatia.tunnel.procode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.cyberic.probasi.R;
import com.eltatia.tunnel.procode.activities.OpenVPNClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import unnamed.SpinnerUtil;

@RunWith(RobolectricTestRunner.class)
public class CustomTweakTest {
    /**
     * Opens the dialog directly and returns the latest dialog, so each test acts on the one just
     * shown.
     */
    private AlertDialog open(OpenVPNClient a) {
        a.showCustomTweakDialog();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void anHttpTweakIsSavedAndListedAtOnce() throws Exception {
        Host host = new Host();
        OpenVPNClient a = host.launch(new Intent()).get();
        AlertDialog d = open(a);
        ((EditText) d.findViewById(R.id.custom_tweak_name)).setText("Mine");
        ((EditText) d.findViewById(R.id.custom_tweak_edit)).setText("GET / HTTP/1.1[crlf][crlf]");
        d.findViewById(R.id.custok_tweak_save).performClick();
        assertTrue(ShadowToast.showedToast("Added Tweak Successfully!"));
        Spinner networks = a.findViewById(R.id.networks);
        // The list holds three networks before the save, as the next test asserts, so one tweak
        // makes four.
        assertEquals(4, SpinnerUtil.getCount(networks));
        assertEquals("Mine", SpinnerUtil.getItemText(networks, 3)); // sorted by name
    }

    @Test
    public void emptyNameOrPayloadAddsNothing() throws Exception {
        OpenVPNClient a = new Host().launch(new Intent()).get();
        AlertDialog d = open(a);
        // With both fields empty the name is reported first; once a name is set the missing
        // payload is reported, and neither save changes the count.
        d.findViewById(R.id.custok_tweak_save).performClick();
        assertTrue(ShadowToast.showedToast("Tweak Name is empty"));
        ((EditText) d.findViewById(R.id.custom_tweak_name)).setText("Mine");
        d.findViewById(R.id.custok_tweak_save).performClick();
        assertTrue(ShadowToast.showedToast("Pleass full fill the fields"));
        assertEquals(3, SpinnerUtil.getCount((Spinner) a.findViewById(R.id.networks)));
    }

    @Test
    public void generateFillsThePayloadWithTheFastestReachableServer() throws Exception {
        Host host = new Host();
        try (ServerSocket server = new ServerSocket(0)) {
            host.config("{\"Name\":\"Down\",\"ServerHostND\":\"localhost\",\"OpenVPNTCPPort\":\"1\"},"
                    + "{\"Name\":\"Up\",\"ServerHostND\":\"127.0.0.1\",\"OpenVPNTCPPort\":\"" + server.getLocalPort() + "\"}", "");
            OpenVPNClient a = host.launch(new Intent()).get();
            AlertDialog d = open(a);
            host.run();
            EditText payload = d.findViewById(R.id.custom_tweak_edit);
            d.findViewById(R.id.custom_tweak_generate).performClick();
            // Generation finishes asynchronously, so the test waits for text to appear; the
            // payload keeps its [crlf] markers unexpanded.
            host.runUntil(() -> payload.getText().length() > 0);
            assertEquals("GET / HTTP/1.1[crlf]Host: 127.0.0.1[crlf]Connection: Upgrade[crlf]Upgrade: websocket[crlf][crlf]", payload.getText().toString());
        }
    }
}
