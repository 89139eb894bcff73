package com.eltatia.tunnel.procode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.cyberic.probasi.R;
import com.eltatia.tunnel.procode.activities.LogsActivity;
import com.eltatia.tunnel.procode.activities.OpenVPNClient;
import com.eltatia.tunnel.procode.logger.JcLogs;
import com.eltatia.tunnel.procode.service.OpenVPNService;
import com.eltatia.tunnel.procode.wifi.MainActivityWifi;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    private Intent drawerItem(OpenVPNClient a, int id) {
        ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void theDrawerOpensAndEachItemDoesItsJobThenCloses() throws Exception {
        OpenVPNClient a = new Host().launch(new Intent()).get();
        DrawerLayout drawer = a.findViewById(R.id.drawer);
        a.findViewById(R.id.menu_menu).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        assertEquals(a.getString(R.string.privacy_policy_link), drawerItem(a, R.id.item_settings).getDataString());
        assertEquals("market://details?id=" + a.getPackageName(), drawerItem(a, R.id.item_app).getDataString());
        assertEquals(MainActivityWifi.class.getName(), drawerItem(a, R.id.item_tethering).getComponent().getClassName());
        assertEquals(JcLogs.class.getName(), drawerItem(a, R.id.logs).getComponent().getClassName());
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        drawerItem(a, R.id.item_notification);
        TextView notice = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.notice);
        assertEquals(a.getConfig().getString("Notes"), notice.getText().toString());

        drawerItem(a, R.id.item_telegram);
        ShadowDialog.getLatestDialog().findViewById(R.id.appButton1).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString().startsWith("https://t.me/"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void clearDataClearsTheAppsDataOnlyWhenConfirmed() throws Exception {
        OpenVPNClient a = new Host().launch(new Intent()).get();
        ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(a).clickMenuItem(R.id.menu_clear_data);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(am).isApplicationUserDataCleared());
        shadowOf(a).clickMenuItem(R.id.menu_clear_data);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
    }

    @Test
    public void theLogScreenShowsPastAndNewLinesWhileOpen() throws Exception {
        OpenVPNClient a = new Host().launch(new Intent()).get();
        OpenVPNService.addLog("<b>before</b>");
        a.findViewById(R.id.status_label).performClick();
        Intent logs = shadowOf(a).getNextStartedActivity();
        assertEquals(LogsActivity.class.getName(), logs.getComponent().getClassName());
        ActivityController<LogsActivity> c = Robolectric.buildActivity(LogsActivity.class, logs).setup();
        OpenVPNService.addLog("while open");
        ShadowLooper.idleMainLooper();
        c.pause();
        OpenVPNService.addLog("after");
        ShadowLooper.idleMainLooper();
        ViewGroup scroll = (ViewGroup) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        String text = ((TextView) scroll.getChildAt(0)).getText().toString();
        assertTrue(text, text.contains("before\n") && text.contains("while open\n"));
        assertEquals(text.indexOf("before"), text.lastIndexOf("before"));
        assertFalse(text.contains("after"));
    }

    @Test
    public void theTetheringScreenShowsTheAddressAndOpensHotspotSettings() throws Exception {
        MainActivityWifi w = Robolectric.buildActivity(MainActivityWifi.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) root.getChildAt(0)).getText().toString().contains("This device: " + unnamed.Utils.getIpAddress()));
        root.getChildAt(1).performClick();
        assertEquals("com.android.settings.TetherSettings", shadowOf(w).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSeventhLaunchAsksOnceForARating() throws Exception {
        Host host = new Host();
        host.app.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putLong("launch_count", 5).apply();
        host.launch(new Intent());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.AlertDialog));
        OpenVPNClient a = host.launch(new Intent()).get();
        android.app.AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate this app", shadowOf(rate).getTitle().toString());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=" + a.getPackageName(), shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void anUncaughtExceptionIsWrittenToCrashLogOnceThenHandedToThePlatform() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> platform = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> platform.add(error));
        Host host = new Host();
        host.launch(new Intent());
        OpenVPNClient a = host.launch(new Intent()).get(); // a second onCreate, as a restart makes
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        Thread.setDefaultUncaughtExceptionHandler(before);
        String log = new String(Files.readAllBytes(new File(a.getFilesDir(), "crash.log").toPath()));
        assertTrue(log.startsWith("java.lang.IllegalStateException: boom"));
        assertEquals(1, log.split("boom").length - 1);
        assertEquals(1, platform.size());
    }
}
