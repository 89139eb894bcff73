package com.eltatia.tunnel.procode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyberic.probasi.R;
import com.eltatia.tunnel.procode.activities.OpenVPNClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final Host host = new Host();

    private OpenVPNClient launch() throws Exception {
        host.config("{\"Name\":\"One\",\"ServerHostND\":\"127.0.0.1\",\"OpenVPNTCPPort\":\"1\",\"OpenVPNSSLPort\":\"1\"},"
                + "{\"Name\":\"Two\",\"ServerHostND\":\"127.0.0.1\",\"OpenVPNTCPPort\":\"2\",\"OpenVPNSSLPort\":\"2\"}", "{\"Name\":\"Direct\",\"TunnelType\":0,\"PayloadMode\":0}");
        return host.launch(new Intent()).get();
    }

    private static void pick(OpenVPNClient a, int request, String name, String content) throws Exception {
        File f = new File(Files.createTempDirectory("pick").toFile(), name);
        Files.write(f.toPath(), content.getBytes());
        a.onActivityResult(request, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", f.getPath()));
    }

    private static void select(OpenVPNClient a, String server) {
        Spinner spinner = a.findViewById(R.id.profile);
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().contains(server))
                spinner.setSelection(i);
        ShadowLooper.idleMainLooper();
    }

    private static boolean contextItem(OpenVPNClient a, int spinner, int title) {
        a.findViewById(spinner).performLongClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            MenuItem item = (MenuItem) list.getItemAtPosition(i);
            if (item.getItemId() == title) {
                if (item.isEnabled())
                    list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return item.isEnabled();
            }
        }
        throw new AssertionError("no item " + a.getString(title));
    }

    private static void confirm(int field, String text) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null)
            ((EditText) d.findViewById(field)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anImportStandsInForItsServerAndCanBeRenamedDeletedAndForgotten() throws Exception {
        OpenVPNClient a = launch();
        File imported = new File(a.getFilesDir(), "imported");
        pick(a, 2, "One.ovpn", "client\nremote 127.0.0.1 1\nauth-user-pass\n");
        pick(a, 2, "Two.ovpn", "client\nremote 127.0.0.1 2\n");
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("Import Success!"));
        assertTrue(new String(Files.readAllBytes(new File(imported, "One.ovpn").toPath())).startsWith("imported\n"));

        select(a, "One");
        assertTrue(contextItem(a, R.id.profile, R.string.profile_context_menu_rename));
        confirm(R.id.rename_profile_name, "Mine");
        assertTrue(new File(imported, "Mine.ovpn").exists() && !new File(imported, "One.ovpn").exists());
        assertFalse(contextItem(a, R.id.profile, R.string.profile_context_menu_delete)); // "One" is the server's own profile again

        select(a, "Two");
        assertTrue(contextItem(a, R.id.profile, R.string.profile_context_menu_create_shortcut));
        confirm(R.id.shortcut_name, "Work");
        ShortcutInfo pinned = a.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("Work", pinned.getShortLabel().toString());
        assertEquals("Two", pinned.getIntent().getStringExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME"));

        assertTrue(contextItem(a, R.id.profile, R.string.profile_context_menu_delete));
        confirm(0, null);
        assertFalse(new File(imported, "Two.ovpn").exists());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        prefs.edit().putString("cred.auth.Two", "pw").putString("Two.username", "bob").putBoolean("Two.auth_password_save", true).apply();
        assertTrue(contextItem(a, R.id.profile, R.string.profile_context_forget_creds));
        assertNull(prefs.getString("cred.auth.Two", null));
        assertNull(prefs.getString("Two.username", null));
        assertFalse(prefs.getBoolean("Two.auth_password_save", false));
    }

    @Test
    public void aPkcs12FileGoesToTheSystemsKeyInstaller() throws Exception {
        OpenVPNClient a = launch();
        pick(a, 3, "me.p12", "PKCS12 bytes");
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(KeyChain.createInstallIntent().getAction(), install.getAction());
        assertArrayEquals("PKCS12 bytes".getBytes(), install.getByteArrayExtra(KeyChain.EXTRA_PKCS12));
    }

    @Test
    public void theCredentialFieldsFollowTheProfile() throws Exception {
        OpenVPNClient a = launch();
        select(a, "One");
        File one = new File(a.getFilesDir(), "One.ovpn");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        prefs.edit().putBoolean("One.auth_password_save", true).putString("cred.auth.One", "saved")
                .putBoolean("One.pk_password_save", true).putString("cred.pk.One", "pkpw").apply();

        Files.write(one.toPath(), "client\nauth-user-pass\nstatic-challenge \"Enter PIN\" 1\n".getBytes());
        a.applyProfileState(false, 65536, null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.username_group).getVisibility());
        assertEquals("saved", ((TextView) a.findViewById(R.id.password)).getText().toString());
        assertEquals("Enter PIN", ((TextView) a.findViewById(R.id.challenge)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.pk_password_group).getVisibility());

        Files.write(one.toPath(), "client\nauth-user-pass\nauth-nocache\n-----BEGIN ENCRYPTED PRIVATE KEY-----\n".getBytes());
        a.applyProfileState(false, 65536, null);
        assertEquals("", ((TextView) a.findViewById(R.id.password)).getText().toString()); // no saving: nothing filled
        assertFalse(a.findViewById(R.id.password_save).isEnabled());
        assertEquals("pkpw", ((TextView) a.findViewById(R.id.pk_password)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.cr_group).getVisibility());

        Files.write(one.toPath(), "client\nstatic-challenge \"Enter PIN\" 1\n".getBytes());
        a.applyProfileState(false, 65536, null);
        assertEquals(View.GONE, a.findViewById(R.id.username_group).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.password_group).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.cr_group).getVisibility()); // autologin asks for no challenge
    }

    @Test
    public void aSavedProxyCanForgetItsCredentialsAndBeDeleted() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("proxy_selected", "Office")
                .putString("proxies", "{\"Office\":{\"host\":\"127.0.0.1\",\"port\":\"3128\",\"username\":\"u\",\"password\":\"p\"}}").apply();
        OpenVPNClient a = launch();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.proxy_group).getVisibility());
        assertTrue(contextItem(a, R.id.proxy, R.string.proxy_context_forget_creds));
        assertEquals("{\"Office\":{\"host\":\"127.0.0.1\",\"port\":\"3128\"}}", prefs.getString("proxies", null));
        assertFalse(contextItem(a, R.id.proxy, R.string.proxy_context_forget_creds)); // nothing left to forget
        assertTrue(contextItem(a, R.id.proxy, R.string.proxy_context_delete));
        confirm(0, null);
        assertEquals("{}", prefs.getString("proxies", null));
        assertEquals(View.GONE, a.findViewById(R.id.proxy_group).getVisibility());
    }
}
