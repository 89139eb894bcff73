/*
 * Runs the pdnsd DNS proxy: command writes pdnsd.conf to the files folder, listening on the given
 * address and port and forwarding queries over TCP only to the given upstream servers. It then
 * returns the command line with verbose logging.
 */
package com.eltatia.tunnel.procode.core.vpnutils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

public class Pdnsd extends NativeProcess {
    public interface OnPdnsdListener extends Listener {
    }

    private final String[] dnsServers;
    private final int dnsPort;
    private final String listenIp;
    private final int listenPort;

    public Pdnsd(Context context, String[] dnsServers, int dnsPort, String listenIp, int listenPort) {
        super(context, "pdnsd");
        this.dnsServers = dnsServers;
        this.dnsPort = dnsPort;
        this.listenIp = listenIp;
        this.listenPort = listenPort;
    }

    public void setOnPdnsdListener(OnPdnsdListener listener) {
        this.listener = listener;
    }

    @Override
    List<String> command() throws Exception {
        File dir = context.getFilesDir();
        File conf = new File(dir, "pdnsd.conf");
        try (FileWriter w = new FileWriter(conf)) {
            // daemon = off keeps pdnsd in the foreground, so NativeProcess can read its output and
            // wait for it to exit.
            w.write("global {\n perm_cache = 2048;\n cache_dir = \"" + dir + "\";\n server_ip = " + listenIp
                    + ";\n server_port = " + listenPort + ";\n query_method = tcp_only;\n min_ttl = 15m;\n max_ttl = 1w;\n timeout = 10;\n daemon = off;\n}\n\n"
                    + "server {\n label = \"upstream\";\n ip = " + String.join(", ", dnsServers) + ";\n port = " + dnsPort + ";\n uptest = none;\n}\n");
        }
        return Arrays.asList(binary(), "-v9", "-c", conf.getPath());
    }
}
