package com.eltatia.tunnel.procode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.cyberic.probasi.R;
import com.eltatia.tunnel.procode.activities.OpenVPNClient;
import com.eltatia.tunnel.procode.logger.LogManager;
import com.eltatia.tunnel.procode.service.InjectorService;
import com.eltatia.tunnel.procode.service.SocksVPNService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import unnamed.TrafficMonitor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HysteriaTest.ShadowBuilder.class, HysteriaTest.ShadowCounters.class})
public class HysteriaTest {
    // the platform's part of VpnService.Builder, which Robolectric lacks: a tun is a file here
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        @RealObject
        VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return real;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    @Implements(TrafficStats.class)
    public static class ShadowCounters {
        static long sent, received;

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return sent;
        }

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return received;
        }
    }

    private Host host;

    private OpenVPNClient launch(String hysteria) throws Exception {
        host = new Host();
        host.config("{\"Name\":\"Here\",\"ServerHostND\":\"127.0.0.1\",\"ServerHostUDP\":\"127.0.0.1\",\"OpenVPNTCPPort\":\"1194\",\"OpenVPNSSLPort\":\"443\"}",
                "{\"Name\":\"UDP\",\"TunnelType\":6,\"PayloadMode\":0,\"Conn\":\"196608\",\"Recv\":\"4915208\",\"Upload\":\"2\",\"Download\":\"3\"}");
        for (String helper : new String[]{"pdnsd", "tun2socks", "hysteria"})
            PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                    .putString(helper + "_path", new File(helper.equals("hysteria") ? hysteria : "stubs/bin/" + helper).getAbsolutePath()).apply();
        OpenVPNClient a = host.launch(new Intent()).get();
        a.findViewById(R.id.connect).performClick();
        TextView status = a.findViewById(R.id.status);
        host.runUntil(() -> SocksVPNService.running && status.getText().toString().equals("Connected")
                && LogManager.getLines().contains("tun2socks started"));
        return a;
    }

    private static int logged(String line) {
        return LogManager.getLines().lastIndexOf(line);
    }

    @Test
    public void connectRoutesThroughTheHelpersAndDisconnectStopsThem() throws Exception {
        int before = LogManager.getLines().size();
        ShadowCounters.sent = 5_000_000;
        ShadowCounters.received = 12_000_000;
        OpenVPNClient a = launch("stubs/bin/hysteria");
        List<String> log = LogManager.getLines().subList(before, LogManager.getLines().size());
        assertTrue(log.toString(), log.contains("Routes: 0.0.0.0/0, 8.8.8.8/32 "));
        assertTrue(log.toString(), log.contains("Routes Excluded: 127.0.0.1/32, 10.0.0.0/8, 172.19.0.0/24 "));
        assertTrue(log.contains("pdnsd started") && log.contains("hysteria started"));
        assertTrue(SocksVPNService.running);
        assertEquals("Connected", ((TextView) a.findViewById(R.id.status)).getText().toString());
        // the figures count this connection's bytes, divided as SocksVPNService divides them
        TrafficMonitor.Stats stats = TrafficMonitor.getInstance().getStats();
        ShadowCounters.sent += 5 * 1024;
        ShadowCounters.received += 12 * 2048;
        host.runUntil(() -> stats.getTotalRxBytes() != 0);
        assertEquals(1024, stats.getTotalTxBytes());
        assertEquals(2048, stats.getTotalRxBytes());

        a.findViewById(R.id.disconnect).performClick();
        host.runUntil(() -> !SocksVPNService.running);
        host.runUntil(() -> logged("tun2socks stopped") > logged("tun2socks started"));
        assertFalse(SocksVPNService.running);
        assertTrue(logged("<b><font color=#B42121>Tunnel Disconnected</font></b>") > before);
        assertTrue(logged("pdnsd stopped") > logged("pdnsd started"));
        assertTrue(logged("hysteria stopped") > logged("hysteria started"));
        assertEquals("Disconnected", ((TextView) a.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void revokingThePermissionStopsTheTunnel() throws Exception {
        OpenVPNClient a = launch("stubs/bin/hysteria");
        host.service(SocksVPNService.class).onRevoke();
        host.runUntil(() -> !SocksVPNService.running);
        assertFalse(SocksVPNService.running);
        assertTrue(logged("tun2socks stopped") > logged("tun2socks started"));
        assertEquals("Disconnected", ((TextView) a.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void aHelperThatEndsByItselfStopsTheTunnel() throws Exception {
        File ends = File.createTempFile("hysteria", null);
        Files.write(ends.toPath(), "#!/bin/sh\nsleep 2\n".getBytes());
        ends.setExecutable(true);
        TextView status = (TextView) launch(ends.getPath()).findViewById(R.id.status);
        host.runUntil(() -> !InjectorService.isRunning && status.getText().toString().equals("Disconnected") && logged("tun2socks stopped") > logged("tun2socks started"));
        assertFalse(SocksVPNService.running);
        assertFalse(InjectorService.isRunning);
        assertTrue(logged("tun2socks stopped") > logged("tun2socks started"));
        assertEquals("Disconnected", status.getText().toString());
    }
}
