/*
 * Static helpers for networking, files and the panel config. fetch gets text over HTTP, and
 * parseConfig checks that it holds the expected arrays. writeWhole stores it so readers see either
 * the old file or the new one, and ConfigCodec applies the same check to a Base64 config.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

public class Utils {
    public static String getIpAddress() {
        // Returns the first non-loopback IPv4 address found across all interfaces, or "" when
        // there is none or the lookup throws.
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress a : Collections.list(nif.getInetAddresses()))
                    if (!a.isLoopbackAddress() && a instanceof Inet4Address)
                        return a.getHostAddress();
        } catch (Exception ignored) {
        }
        return "";
    }

    // a form, where given, is POSTed
    public static String fetch(String url, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are 10 seconds, so a silent server fails the call instead of holding the
        // thread.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200 throws with the code, and disconnect() in finally runs on
            // every path.
            if (conn.getResponseCode() != 200)
                throw new IOException("HTTP " + conn.getResponseCode());
            return readAll(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    public static String readAll(InputStream in) throws IOException {
        // Closes the stream it is given and decodes the bytes as UTF-8 only once all of them are
        // read, so a multi-byte character split across two buffers stays intact.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = stream.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    // written aside and moved in whole, so that the screen never reads half a file
    public static void writeWhole(File file, InputStream in) throws IOException {
        // The ".part" file sits next to the target, so the move stays on one file system as
        // ATOMIC_MOVE requires; a failed copy leaves the target untouched.
        File part = new File(file.getPath() + ".part");
        try (InputStream stream = in) {
            Files.copy(stream, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public static JSONObject parseConfig(String json) throws Exception {
        // The two getJSONArray calls only validate: they throw if "Servers" or "Networks" is
        // missing or is not an array, and the object is returned unchanged.
        JSONObject config = new JSONObject(json);
        config.getJSONArray("Servers");
        config.getJSONArray("Networks");
        return config;
    }

    public static void restartApp(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            // NEW_TASK with CLEAR_TASK starts the launch activity in a fresh task; finish() runs
            // even when no launch intent exists.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        activity.finish();
    }

    public static class ConfigCodec {
        public static String decode(String text) throws Exception {
            // Trims the text, Base64-decodes it to UTF-8, validates it as parseConfig does and
            // returns the JSON indented by two spaces.
            return parseConfig(new String(Base64.decode(text.trim(), Base64.DEFAULT), StandardCharsets.UTF_8)).toString(2);
        }
    }
}
