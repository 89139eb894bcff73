package com.eltatia.tunnel.procode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.eltatia.tunnel.procode.activities.OpenVPNClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    private void paste(OpenVPNClient a, String text) {
        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("config", text));
        a.showImportConfigDialog(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aPastedConfigBecomesServersJsAndGarbageChangesNothing() throws Exception {
        OpenVPNClient a = new Host().launch(new Intent()).get();
        File servers = new File(a.getFilesDir(), "Servers.js");
        String config = "{\"Version\":\"2.0\",\"Notes\":\"n\",\"Servers\":[],\"Networks\":[]}";
        paste(a, Base64.getEncoder().encodeToString(config.getBytes()));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("Import Successfully!"));
        assertEquals("2.0", new JSONObject(new String(Files.readAllBytes(servers.toPath()))).getString("Version"));
        assertTrue(a.isFinishing());

        OpenVPNClient b = new Host().launch(new Intent()).get();
        paste(b, "not a config");
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Update Error: "));
        assertEquals("2.0", new JSONObject(new String(Files.readAllBytes(servers.toPath()))).getString("Version"));
        assertFalse(b.isFinishing());
    }
}
