/*
 * Runs tun2socks, which connects a tunnel interface to a SOCKS server. command builds the argument
 * list from the constructor values: the address, netmask, SOCKS address, MTU and log level are
 * always present, and the rest are added only when set.
 */
package com.eltatia.tunnel.procode.core.vpnutils;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Tun2Socks extends NativeProcess {
    public interface OnTun2SocksListener extends Listener {
    }

    private final ParcelFileDescriptor tun;
    private final int mtu;
    private final String gateway, netmask, socks, udpgw, dnsgw;
    private final boolean transparentDns;

    public Tun2Socks(Context context, ParcelFileDescriptor tun, int mtu, String gateway, String netmask, String socks, String udpgw, String dnsgw, boolean transparentDns) {
        super(context, "tun2socks");
        this.tun = tun;
        this.mtu = mtu;
        this.gateway = gateway;
        this.netmask = netmask;
        this.socks = socks;
        this.udpgw = udpgw;
        this.dnsgw = dnsgw;
        this.transparentDns = transparentDns;
    }

    public void setOnTun2SocksListener(OnTun2SocksListener listener) {
        this.listener = listener;
    }

    @Override
    List<String> command() {
        List<String> cmd = new ArrayList<>(Arrays.asList(binary(), "--netif-ipaddr", gateway, "--netif-netmask", netmask,
                "--socks-server-addr", socks, "--tunmtu", String.valueOf(mtu), "--loglevel", "3"));
        // A null tun leaves out --tunfd; otherwise the raw descriptor number from the
        // ParcelFileDescriptor is passed.
        if (tun != null)
            cmd.addAll(Arrays.asList("--tunfd", String.valueOf(tun.getFd())));
        if (udpgw != null)
            cmd.addAll(Arrays.asList("--udpgw-remote-server-addr", udpgw));
        if (dnsgw != null)
            cmd.addAll(Arrays.asList("--dnsgw", dnsgw));
        // The transparent DNS flag takes no value.
        if (transparentDns)
            cmd.add("--udpgw-transparent-dns");
        return cmd;
    }
}
