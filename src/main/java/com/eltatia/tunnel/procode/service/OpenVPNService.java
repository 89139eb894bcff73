/*
 * Runs one OpenVPN client core per connection inside an Android VPN service and passes its events
 * to registered listeners on the main thread. connect stops any running core, then starts a worker
 * thread that evaluates the profile file, supplies credentials and blocks in the core's connect
 * until the session ends. Core events become EventMsg objects through post, which records the
 * latest one, logs it and delivers it to every EventReceiver. The core, current profile, last
 * event and connect time are volatile fields shared between that worker thread, the core's
 * callbacks and callers.
 */
package com.eltatia.tunnel.procode.service;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cyberic.probasi.R;
import com.eltatia.tunnel.procode.logger.LogManager;

import net.openvpn.openvpn.ClientAPI_ConnectionInfo;
import net.openvpn.openvpn.ClientAPI_Event;
import net.openvpn.openvpn.ClientAPI_OpenVPNClient;
import net.openvpn.openvpn.ClientAPI_TransportStats;

import unnamed.PrefsStore;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OpenVPNService extends VpnService {
    public interface EventReceiver {
        void onServiceStatus(EventMsg status);
    }

    /**
     * Handed to in-process clients by onBind so they can call the service directly; binds for the
     * platform's VPN interface go to VpnService instead.
     */
    private final IBinder binder = new LocalBinder();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so receivers can be added or removed while the main-thread loop in post is
     * iterating them.
     */
    private final List<EventReceiver> receivers = new CopyOnWriteArrayList<>();
    /**
     * Non-null while a connection attempt runs; the worker thread clears it only if it still holds
     * its own core.
     */
    private volatile Core core;
    private volatile Profile current;
    private volatile EventMsg lastEvent;
    /**
     * Set on the CONNECTED event and reset to 0 when the worker ends; 0 makes the reported
     * duration 0.
     */
    private volatile long connectedAt;

    public static void addLog(String line) {
        LogManager.log(line);
    }

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binds that carry the VpnService interface action are left to the platform so the system
        // can manage the VPN; any other intent gets the local binder.
        if (VpnService.SERVICE_INTERFACE.equals(intent.getAction()))
            return super.onBind(intent);
        return binder;
    }

    public void addEventReceiver(EventReceiver r) {
        receivers.add(r);
    }

    public void removeEventReceiver(EventReceiver r) {
        receivers.remove(r);
    }

    public File profileDir() {
        // Created on each call so callers can write into it without checking first; mkdirs simply
        // returns false when the directory already exists.
        File dir = new File(getFilesDir(), "imported");
        dir.mkdirs();
        return dir;
    }

    public ProfileList getProfileList() {
        return new ProfileList(this);
    }

    public boolean isActive() {
        return core != null;
    }

    public Profile getCurrentProfile() {
        return current;
    }

    public EventMsg getLastEvent() {
        return lastEvent;
    }

    public ConnectionStats getConnectionStats() {
        ConnectionStats s = new ConnectionStats();
        // The volatile field is copied once so it cannot turn null between the check and the
        // transport_stats call.
        Core c = core;
        if (c != null) {
            ClientAPI_TransportStats t = c.transport_stats();
            s.bytesIn = t.getBytesIn();
            s.bytesOut = t.getBytesOut();
            s.lastPacketReceived = t.getLastPacketReceived();
            // Whole seconds since CONNECTED, e.g. connectedAt 10 500 ms ago gives 10; stays 0
            // before a CONNECTED event and after the worker ends.
            s.duration = connectedAt > 0 ? (int) ((System.currentTimeMillis() - connectedAt) / 1000) : 0;
        }
        return s;
    }

    /**
     * stopConnection stops the previous core and clears the field first, then the new core is
     * published before its thread starts, so isActive is true at once.
     */
    public void connect(Profile profile, String username, String password, boolean otherClientInstalled) {
        stopConnection();
        current = profile;
        if (otherClientInstalled)
            addLog("Another OpenVPN client is installed; only one VPN can be up at a time");
        Core c = new Core();
        core = c;
        // The thread blocks inside c.connect() until the session ends; a profile read or
        // evaluation error ends the attempt with a disconnected event instead of connecting.
        new Thread(() -> {
            post(new EventMsg(R.string.core_thread_active, "", 0));
            String error;
            try {
                // The profile is read fresh from disk as UTF-8 on every attempt; a read failure's
                // message is handled like an evaluation error.
                error = c.eval_config(new String(Files.readAllBytes(profile.file.toPath()), "UTF-8"));
            } catch (Exception e) {
                error = e.getMessage();
            }
            if (error != null) {
                post(new EventMsg(R.string.disconnected, "profile error: " + error, 1));
            } else {
                c.provide_creds(username, password);
                c.connect();
            }
            // Compared before clearing: if connect was called again meanwhile, core already holds
            // the newer core, and that one must stay.
            if (core == c)
                core = null;
            connectedAt = 0;
            post(new EventMsg(R.string.core_thread_inactive, "", 0));
        }, "OpenVPN core").start();
    }

    /**
     * The field is read and cleared before stopping, so isActive turns false at once and the
     * worker's own cleanup leaves core untouched.
     */
    public void stopConnection() {
        Core c = core;
        core = null;
        if (c != null)
            c.stop();
    }

    /**
     * Can be called from any thread: lastEvent and the log change immediately, while delivery is
     * posted to the main looper, so receivers run on the main thread in posting order.
     */
    private void post(EventMsg msg) {
        lastEvent = msg;
        // The log line is the resource text, followed by ": " and info only when info is
        // non-empty, e.g. the disconnected text plus ": profile error: x".
        addLog(getString(msg.resId) + (msg.info.isEmpty() ? "" : ": " + msg.info));
        main.post(() -> {
            for (EventReceiver r : receivers)
                r.onServiceStatus(msg);
        });
    }

    /**
     * Adapts the core's callbacks: event maps named core events to EventMsg objects with
     * priorities 0, 1 or 2, and log forwards core text to the app log.
     */
    private class Core extends ClientAPI_OpenVPNClient {
        @Override
        public void event(ClientAPI_Event e) {
            EventMsg msg;
            switch (e.getName()) {
                case "CONNECTING":
                    msg = new EventMsg(R.string.connecting, "", 1);
                    break;
                case "CONNECTED":
                    // Recorded before the message is built, so getConnectionStats counts from this
                    // event.
                    connectedAt = System.currentTimeMillis();
                    msg = new EventMsg(R.string.connected, e.getInfo(), 2);
                    // The connection info is captured with the event, so receivers get it without
                    // calling into the core.
                    msg.connInfo = connection_info();
                    break;
                case "AUTH_FAILED":
                    msg = new EventMsg(R.string.auth_failed, e.getInfo(), 2);
                    break;
                case "DISCONNECTED":
                    msg = new EventMsg(R.string.disconnected, "", 1);
                    break;
                default:
                    // Other events keep their name and info as text; the error flag picks the
                    // warning resource and priority 1, otherwise the info resource and 0.
                    msg = new EventMsg(e.getError() ? R.string.warn_msg : R.string.info_msg, e.getName() + " " + e.getInfo(), e.getError() ? 1 : 0);
            }
            post(msg);
        }

        @Override
        public void log(String text) {
            addLog(text);
        }
    }

    /**
     * Plain snapshot; with no active core every field keeps its default, and lastPacketReceived
     * stays -1.
     */
    public static class ConnectionStats {
        public long bytesIn;
        public long bytesOut;
        public int lastPacketReceived = -1;
        public int duration;
    }

    public static class EventMsg {
        public int resId;
        public String info;
        public int priority;
        public int iconResId = -1;
        public int flags;
        public String profileOverride;
        public ClientAPI_ConnectionInfo connInfo;
        /**
         * Creation time; isStale is true once more than 60 000 ms have passed since then.
         */
        public final long time = System.currentTimeMillis();

        public EventMsg(int resId, String info, int priority) {
            this.resId = resId;
            this.info = info;
            this.priority = priority;
        }

        /**
         * Placeholder for when no event has arrived: the disconnected text with empty info and
         * priority 0.
         */
        public static EventMsg empty() {
            return new EventMsg(R.string.disconnected, "", 0);
        }

        public boolean isStale(Context context) {
            return System.currentTimeMillis() - time > 60000;
        }
    }

    /**
     * Prompt text plus whether the typed answer should be echoed; responseRequired is always true.
     */
    public static class ChallengeResponse {
        private final String text;
        private final boolean echo;

        public ChallengeResponse(String text, boolean echo) {
            this.text = text;
            this.echo = echo;
        }

        public String getText() {
            return text;
        }

        public boolean isEcho() {
            return echo;
        }

        public boolean responseRequired() {
            return true;
        }
    }

    public static class ServerList {
        private final List<String> names;

        ServerList(List<String> names) {
            this.names = names;
        }

        public String[] getDisplayNames() {
            return names.toArray(new String[0]);
        }
    }

    /**
     * Name and full text are read once at construction and every directive query scans that cached
     * text, while connect re-reads the file itself.
     */
    public static class Profile {
        public final File file;
        private final Context context;
        private final String name;
        private final String text;
        private final boolean imported;

        Profile(Context context, File file, boolean imported) {
            this.context = context;
            this.file = file;
            this.imported = imported;
            // The name is the file name without .ovpn, URL-decoded so it round-trips with
            // fileName: "My VPN" is stored as "My+VPN.ovpn" and read back as "My VPN"; if decoding
            // fails the raw base name is kept.
            String n = file.getName().replaceAll("\\.ovpn$", "");
            try {
                n = URLDecoder.decode(n, "UTF-8");
            } catch (Exception ignored) {
            }
            name = n;
            String t;
            try {
                t = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            } catch (Exception e) {
                // An unreadable file gives empty text, so every directive lookup returns null,
                // e.g. isAutologin then reports true.
                t = "";
            }
            text = t;
        }

        /**
         * Returns the first line, trimmed, that starts with key, or null; trimming also drops the
         * carriage return left by splitting CRLF text on \n.
         */
        private String directive(String key) {
            for (String line : text.split("\n"))
                if (line.trim().startsWith(key))
                    return line.trim();
            return null;
        }

        public static String fileName(String name) throws Exception {
            return URLEncoder.encode(name, "UTF-8") + ".ovpn";
        }

        public String getName() {
            return name;
        }

        public boolean isDeletable() {
            return imported;
        }

        public boolean isRenamable() {
            return imported;
        }

        public boolean isAutologin() {
            return directive("auth-user-pass") == null;
        }

        public boolean hasPresetUsername() {
            return false;
        }

        public String getUsername() {
            return null;
        }

        public boolean requiresPkPassword() {
            return text.contains("ENCRYPTED PRIVATE KEY");
        }

        public boolean isDynamicChallenge() {
            return false;
        }

        public long getChallengeTimeout() {
            return 60000;
        }

        public boolean allowPasswordSave() {
            return directive("auth-nocache") == null;
        }

        public boolean hasChallenge() {
            return directive("static-challenge") != null;
        }

        public ChallengeResponse getChallenge() {
            // Call only after hasChallenge is true, otherwise line is null.
            String line = directive("static-challenge");
            int a = line.indexOf('"'), b = line.lastIndexOf('"');
            // The prompt is the text between the first and last double quote; with no quoted part
            // it falls back to what follows the 16-character keyword. Echo is on when the line
            // ends with " 1", e.g. static-challenge "Enter PIN" 1 gives prompt Enter PIN and echo
            // true.
            String prompt = a >= 0 && b > a ? line.substring(a + 1, b) : line.substring(16).trim();
            return new ChallengeResponse(prompt, line.endsWith(" 1"));
        }

        public boolean hasServerList() {
            // At least two remote lines are needed for a choice, so a single-server profile
            // reports false.
            return getServerList().names.size() > 1;
        }

        public ServerList getServerList() {
            List<String> names = new ArrayList<>();
            for (String line : text.split("\n"))
                if (line.trim().startsWith("remote "))
                    names.add(line.trim().substring(7));
            return new ServerList(names);
        }

        // the caller drops the passwords
        public void forgetCredentials() {
            // PrefsStore keys these settings as "<profile name>.<key>", so they follow the decoded
            // name; the username is written as null and both save flags are set to false.
            PrefsStore prefs = new PrefsStore(PreferenceManager.getDefaultSharedPreferences(context));
            prefs.setProfileString(name, "username", null);
            prefs.setProfileBoolean(name, "auth_password_save", false);
            prefs.setProfileBoolean(name, "pk_password_save", false);
        }

        // a profile keeps no state between attempts (no dynamic challenge)
        public void resetState() {
        }
    }

    // imported profiles come first, so an import stands in for the server profile of the same name
    public static class ProfileList extends ArrayList<Profile> {
        private final OpenVPNService service;

        /**
         * Built afresh on each getProfileList call; order within each directory follows listFiles,
         * which is unspecified. The imported subdirectory has no .ovpn suffix, so the second scan
         * skips it.
         */
        ProfileList(OpenVPNService service) {
            this.service = service;
            addFiles(service.profileDir().listFiles(), true);
            addFiles(service.getFilesDir().listFiles(), false);
        }

        private void addFiles(File[] files, boolean imported) {
            // listFiles gives null when the directory cannot be read.
            if (files == null)
                return;
            for (File f : files)
                if (f.getName().endsWith(".ovpn"))
                    add(new Profile(service, f, imported));
        }

        public Profile getProfileByName(String name) {
            for (Profile p : this)
                if (p.getName().equals(name))
                    return p;
            return null;
        }

        public void importProfile(String name, String content) throws Exception {
            // One trailing .ovpn is stripped before encoding, so "work.ovpn" and "work" write the
            // same file; an existing file is overwritten, and this list is not updated, only a
            // later getProfileList sees the import.
            Files.write(new File(service.profileDir(), Profile.fileName(name.replaceAll("\\.ovpn$", ""))).toPath(), content.getBytes("UTF-8"));
        }
    }
}
