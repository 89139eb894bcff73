package com.eltatia.tunnel.procode.core.vpnutils;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import unnamed.VpnSettings;

public class Hysteria extends NativeProcess {
    public interface OnHysteriaListener extends Listener {
    }

    // the config names no UDP port for its servers
    public static final int SERVER_PORT = 443;
    private final VpnSettings settings;

    public Hysteria(Context context, VpnSettings settings) {
        super(context, "hysteria");
        this.settings = settings;
    }

    public void setOnHysteriaListener(OnHysteriaListener listener) {
        this.listener = listener;
    }

    @Override
    List<String> command() throws Exception {
        // The four hysteria settings are parsed as numbers here, so a non-numeric value throws
        // NumberFormatException; NativeProcess.run logs it and then reports onStop.
        JSONObject conf = new JSONObject()
                .put("server", settings.getServerHost() + ":" + SERVER_PORT)
                .put("auth_str", settings.getUsername() + ":" + settings.getPassword())
                .put("up_mbps", Integer.parseInt(settings.getHysteriaUpload()))
                .put("down_mbps", Integer.parseInt(settings.getHysteriaDownload()))
                .put("recv_window_conn", Long.parseLong(settings.getHysteriaConn()))
                .put("recv_window", Long.parseLong(settings.getHysteriaRecv()))
                .put("insecure", true)
                .put("socks5", new JSONObject().put("listen", "127.0.0.1:1080"));
        File file = new File(context.getFilesDir(), "hysteria.json");
        try (FileWriter w = new FileWriter(file)) {
            // toString(2) indents by two spaces; try-with-resources closes the file before the
            // binary is started.
            w.write(conf.toString(2));
        }
        return Arrays.asList(binary(), "-c", file.getPath(), "client");
    }
}
