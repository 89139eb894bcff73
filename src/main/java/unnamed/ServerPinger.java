/*
 * Background thread that times a TCP connect to each server in the activity's list and picks the
 * fastest reachable host. Servers whose connect fails or exceeds 3 seconds are skipped; if none
 * answers or the list cannot be read, the activity shows a toast instead. For the fastest host it
 * builds HTTP upgrade request text, with literal [crlf] markers, and posts it to the callback on
 * the main thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.eltatia.tunnel.procode.activities.ClientActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.Socket;

public class ServerPinger extends Thread {
    public interface Callback {
        void onConfigVersion(String version);
    }

    private final ClientActivity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Callback callback;

    public ServerPinger(ClientActivity activity) {
        this.activity = activity;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        String best = null;
        long bestTime = Long.MAX_VALUE;
        try {
            JSONArray servers = activity.getServers();
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                // A server missing ServerHostND aborts the whole scan, while a missing or
                // non-numeric port throws inside the inner try and only skips that server.
                String host = server.getString("ServerHostND");
                // The measured time includes resolving the host name, since the address is built
                // after start.
                long start = System.nanoTime();
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress(host, Integer.parseInt(server.getString("OpenVPNTCPPort"))), 3000);
                } catch (Exception unreachable) {
                    continue;
                }
                long time = System.nanoTime() - start;
                // Strictly less, so on a tie the earlier server in the list wins.
                if (time < bestTime) {
                    bestTime = time;
                    best = host;
                }
            }
        } catch (Exception e) {
            activity.showToast("Generate Error: " + e.getMessage());
            return;
        }
        if (best == null) {
            activity.showToast("No server reachable");
            return;
        }
        String payload = "GET / HTTP/1.1[crlf]Host: " + best + "[crlf]Connection: Upgrade[crlf]Upgrade: websocket[crlf][crlf]";
        // The callback must be set before start.
        main.post(() -> callback.onConfigVersion(payload));
    }
}
