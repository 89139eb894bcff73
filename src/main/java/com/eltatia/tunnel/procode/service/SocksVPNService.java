/*
 * Runs an Android VPN that sends device traffic to a local SOCKS endpoint. The establish action in
 * onStartCommand starts a worker thread that runs startVpn, which builds the routes and the tun
 * interface, after which startTunnel launches a Pdnsd DNS helper and a Tun2Socks bridge on that
 * descriptor. A one-second timer copies traffic counters into the shared TrafficMonitor stats. The
 * destroy action, onDestroy and onRevoke all go through stopVpn, which interrupts the helpers and
 * closes the descriptor on its own thread, so dnsServer, tunnel, tunInterface, vpnThread and the
 * static running flag are shared across threads.
 */
package com.eltatia.tunnel.procode.service;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.cyberic.probasi.R;
import com.eltatia.tunnel.procode.core.vpnutils.Pdnsd;
import com.eltatia.tunnel.procode.core.vpnutils.Tun2Socks;
import com.eltatia.tunnel.procode.logger.LogHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.ServiceState;
import unnamed.RouteTable;
import unnamed.TrafficMonitor;
import unnamed.Cidr;
import unnamed.NetworkUtils;
import unnamed.TrafficCounter;
import unnamed.VpnSettings;

public class SocksVPNService extends VpnService {
    /**
     * Set true at the end of startTunnel and false inside the stopVpn thread; static, so it is
     * shared by every instance.
     */
    public static boolean running = false;
    public Pdnsd dnsServer;
    public Tun2Socks tunnel;
    public ParcelFileDescriptor tunInterface = null;
    /**
     * Passed both to the builder and to Tun2Socks, so the interface and the bridge agree on packet
     * size.
     */
    public final int mtu = 1500;
    public VpnSettings settings;
    public final IBinder binder = new LocalBinder();
    public Thread vpnThread;
    public Timer statsTimer;
    public TrafficMonitor.Stats trafficStats;

    @Override
    public IBinder onBind(Intent intent) {
        final String action = intent.getAction();
        // Binds with the VPN interface action get the platform binder from super so the OS can
        // manage the VPN; every other bind, including one with no action, gets the plain
        // LocalBinder.
        if (action != null && action.equals(VpnService.SERVICE_INTERFACE)) {
            return super.onBind(intent);
        }
        return binder;
    }

    public void logMessage(String message) {
        LogHelper.e(message);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        settings = VpnSettings.load(this);
        trafficStats = TrafficMonitor.getInstance().getStats();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopVpn returns at once because teardown runs on another thread; the timer is cancelled
        // so the stats task stops writing.
        stopVpn();
        if (statsTimer != null) {
            statsTimer.cancel();
        }
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
        broadcastLog("<b>VPN permission revoked by OS (e.g. other VPN program started), stopping VPN</b>");

        // InjectorService is asked to stop as well, so it does not keep running once the VPN is
        // gone.
        if (InjectorService.isRunning) {
            startService(new Intent(this, InjectorService.class).setAction("STOP"));
        }

        stopSelf();
    }

    @SuppressLint("DefaultLocale")
    public final void startVpn() {
        // Forcing English makes the %d in the route strings below format with ASCII digits
        // whatever the device locale is.
        Locale.setDefault(new Locale("en"));
        broadcastLog("Starting Injector VPN Service");

        try {
            StringBuilder routesBuilder = new StringBuilder("Routes: ");
            StringBuilder excludedRoutesBuilder = new StringBuilder("Routes Excluded: ");
            final NetworkUtils.Address addr = NetworkUtils.detect();
            RouteTable routeTable = new RouteTable();
            // Null when the host cannot be resolved, in which case no exclusion is added for the
            // server.
            final String serv_addr = resolveServerAddress();
            final String sock_addr = "127.0.0.1:1080";
            final String udpgw_addr = "127.0.0.1:7300";

            if (serv_addr != null) {
                // The boolean marks included (true) or excluded (false) routes, as the two log
                // lines below show; excluding the server's /32 keeps the connection to the server
                // out of the tunnel.
                routeTable.add(new Cidr(serv_addr, 32), false);
            }

            VpnService.Builder builder = new VpnService.Builder();
            builder.addAddress(addr.ip, addr.prefix);
            routeTable.add(new Cidr("0.0.0.0", 0), true);
            routeTable.add(new Cidr("10.0.0.0", 8), false);
            routeTable.add(new Cidr(addr.subnet, addr.prefix), false);

            final boolean enable_udpgw = true;
            final String[] dns_server = {"8.8.8.8"};
            // Each DNS server is given to the builder and its /32 is included, so DNS queries
            // enter the tunnel; a server the builder rejects is logged and skipped.
            for (String dns : dns_server) {
                try {
                    builder.addDnsServer(dns);
                    routeTable.add(new Cidr(dns, 32), true);
                } catch (IllegalArgumentException e) {
                    broadcastLog(String.format("Error Adding dns %s, %s", dns, e.getLocalizedMessage()));
                }
            }

            builder.setMtu(mtu);
            for (RouteTable.Route r : routeTable.getRoutes(true)) {
                routesBuilder.append(String.format("%s/%d", r.getAddress(), r.prefixLength));
                routesBuilder.append(", ");
            }
            routesBuilder.deleteCharAt(routesBuilder.lastIndexOf(", "));
            for (RouteTable.Route r : routeTable.getRoutes(false)) {
                excludedRoutesBuilder.append(String.format("%s/%d", r.getAddress(), r.prefixLength));
                excludedRoutesBuilder.append(", ");
            }
            excludedRoutesBuilder.deleteCharAt(excludedRoutesBuilder.lastIndexOf(", "));
            broadcastLog(routesBuilder.toString());
            broadcastLog(excludedRoutesBuilder.toString());

            // Multicast routes (224.0.0.0/3) are skipped instead of being added to the VPN
            RouteTable.Route multicastMatcher = new RouteTable.Route(new Cidr("224.0.0.0", 3), true);
            // A route the builder rejects is logged and skipped, and the remaining routes are
            // still added.
            for (RouteTable.Route r : routeTable.getAllRoutes()) {
                try {
                    if (multicastMatcher.overlaps(r)) {
                        broadcastLog("VPN: Ignoring multicast route: " + r.toString());
                        continue;
                    }
                    builder.addRoute(r.getAddress(), r.prefixLength);
                } catch (IllegalArgumentException ia) {
                    broadcastLog("Route rejected: " + r + " " + ia.getLocalizedMessage());
                }
            }

            // The configure intent is set only on Android 12 (API S) and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setConfigureIntent(InjectorService.getConfigureIntent(this));
            }

            // establish() creates the tun device. startTunnel must come after it because Tun2Socks
            // is built around this descriptor. A tunnel still up is closed first.
            if (tunInterface != null) {
                tunInterface.close();
            }
            // The session name shown by the system is the app name followed by " - UDP".
            tunInterface = builder.setSession(String.format("%s - %s", getString(R.string.app_name), "UDP")).establish();
            startTunnel(addr, sock_addr, dns_server, enable_udpgw, udpgw_addr);
            // The table is cleared once the interface is established and the tunnel started.
            routeTable.clear();
        } catch (Exception e) {
            // Any failure is rethrown unchecked so it reaches the catch in the startVpnThread
            // worker, which stops InjectorService and logs the message.
            throw new RuntimeException(e);
        }
    }

    public final String resolveServerAddress() {
        try {
            // getByName blocks on a DNS lookup; this is safe from the main thread only because
            // startVpn runs on vpnThread.
            InetAddress serverAddr = InetAddress.getByName(settings.getServerHost());
            return serverAddr.getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public final void broadcastLog(String message) {
        // Messages are forwarded only while a ServiceState instance exists; otherwise they are
        // dropped.
        if (ServiceState.getInstance() != null) {
            OpenVPNService.addLog(message);
        }
    }

    @SuppressLint("DefaultLocale")
    public final void startTunnel(final NetworkUtils.Address addr, String socks, String[] dns, boolean enableUdpgw, final String udpgwAddress) {
        final String pdnsdSocks;
        // helpers of a tunnel still up are stopped before they are replaced
        if (dnsServer != null) {
            dnsServer.interrupt();
        }
        if (tunnel != null) {
            tunnel.interrupt();
        }
        // startVpn always passes true, so pdnsd is started on that path; with false, Tun2Socks
        // gets a null pdnsd address.
        if (enableUdpgw) {
            final int freePort = NetworkUtils.findFreePort(8091, 10);
            pdnsdSocks = String.format("%s:%d", addr.ip, freePort);
            dnsServer = new Pdnsd(this, dns, 53, addr.ip, freePort);
            dnsServer.setOnPdnsdListener(new Pdnsd.OnPdnsdListener() {
                @Override
                public void onStart() {
                    logMessage("pdnsd started");
                }

                @Override
                public void onStop() {
                    logMessage("pdnsd stopped");
                }
            });
            dnsServer.start();
        } else {
            pdnsdSocks = null;
        }

        tunnel = new Tun2Socks(this, tunInterface, mtu, addr.gateway, "255.255.255.0", socks, udpgwAddress, pdnsdSocks, false);
        tunnel.setOnTun2SocksListener(new Tun2Socks.OnTun2SocksListener() {
            @Override
            public void onStart() {
                invokeBroadcastLog(SocksVPNService.this, "tun2socks started");
            }

            @Override
            public void onStop() {
                invokeBroadcastLog(SocksVPNService.this, "tun2socks stopped");
            }
        });
        tunnel.start();
        // Set right after both helpers are started, before their listeners report.
        running = true;
    }

    public final void stopVpn() {
        broadcastLog("Stopping Injector VPN Service");

        // The helpers are interrupted before the descriptor is closed, and the fields are nulled
        // so a later startTunnel finds no old helpers to interrupt.
        Thread stopThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dnsServer != null && dnsServer.isAlive()) {
                        dnsServer.interrupt();
                    }
                    dnsServer = null;

                    if (tunnel != null && tunnel.isAlive()) {
                        tunnel.interrupt();
                    }
                    tunnel = null;

                    if (tunInterface != null) {
                        tunInterface.close();
                        invokeBroadcastLog(SocksVPNService.this, "Closing interface, destroying VPN interface");
                    }
                    if (vpnThread != null) {
                        vpnThread.interrupt();
                    }
                    running = false;
                    invokeBroadcastLog(SocksVPNService.this, "VPN thread stopped");
                    invokeBroadcastLog(SocksVPNService.this, "<b><font color=#B42121>Tunnel Disconnected</font></b>");
                } catch (Exception e) {
                    invokeBroadcastLog(SocksVPNService.this, "VPN interface error: " + e.getMessage());
                    invokeBroadcastLog(SocksVPNService.this, "Failed to close the VPN interface file descriptor.");
                }
            }
        });
        stopThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only these two actions are handled, and any other action does nothing; START_NOT_STICKY
        // keeps the system from restarting the service after it is killed.
        String action = intent.getAction();
        if (action.equals("ESTABLISH_SERVICE_BUILDER")) {
            startVpnThread();
            if (statsTimer != null) {
                statsTimer.cancel();
            }
            // Any earlier timer is cancelled so repeated establish commands do not stack tasks;
            // the task runs at once and then every 1000 ms on the timer's thread.
            statsTimer = new Timer();
            TimerTask statsTask = new TimerTask() {
                @Override
                public void run() {
                    // Index 0 is read as upload and index 1 as download; both are divided by
                    // integers before storing, e.g. 600 up and 1200 down are stored as 120 and
                    // 100.
                    List<Long> stats = TrafficCounter.read();
                    Long up = stats.get(0);
                    Long down = stats.get(1);

                    getTrafficStats(SocksVPNService.this).setUpload(up / 5);
                    getTrafficStats(SocksVPNService.this).setDownload(down / 12);
                }
            };
            statsTimer.scheduleAtFixedRate(statsTask, 0, 1000);
        } else if (action.equals("DESTROY_SERVICE_BUILDER")) {
            stopVpn();
            if (statsTimer != null) {
                statsTimer.cancel();
            }
        }
        return START_NOT_STICKY;
    }

    public final void startVpnThread() {
        // Any earlier worker is interrupted before a new one runs startVpn.
        if (vpnThread != null) {
            vpnThread.interrupt();
        }
        vpnThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    invokeStartVpn(SocksVPNService.this);
                } catch (Exception e) {
                    if (InjectorService.isRunning) {
                        startService(new Intent(SocksVPNService.this, InjectorService.class).setAction("STOP"));
                    }
                    invokeBroadcastLog(SocksVPNService.this, "VpnService: " + e.getMessage());
                }
            }
        });
        vpnThread.start();
    }

    /**
     * Gives in-process binders a handle to the service and carries no methods of its own.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * These static accessors let the anonymous classes above and other code reach instance
     * members; each setter returns the value it stored.
     */
    public static TrafficMonitor.Stats getTrafficStats(SocksVPNService instance) {
        return instance.trafficStats;
    }

    public static void invokeStartVpn(SocksVPNService instance) {
        instance.startVpn();
    }

    public static void invokeBroadcastLog(SocksVPNService instance, String message) {
        instance.broadcastLog(message);
    }

    public static Pdnsd getDnsServer(SocksVPNService instance) {
        return instance.dnsServer;
    }

    public static Pdnsd setDnsServer(SocksVPNService instance, Pdnsd dnsServer) {
        instance.dnsServer = dnsServer;
        return dnsServer;
    }

    public static Tun2Socks getTunnel(SocksVPNService instance) {
        return instance.tunnel;
    }

    public static Tun2Socks setTunnel(SocksVPNService instance, Tun2Socks tunnel) {
        instance.tunnel = tunnel;
        return tunnel;
    }

    public static ParcelFileDescriptor getTunInterface(SocksVPNService instance) {
        return instance.tunInterface;
    }

    public static Thread getVpnThread(SocksVPNService instance) {
        return instance.vpnThread;
    }
}
