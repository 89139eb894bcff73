/*
 * Base screen for the VPN client: it binds to OpenVPNService, registers itself for its events, and
 * passes the bound service's profile list, current profile, state and statistics on to subclasses,
 * returning null or empty values while unbound. The service field is the shared state that every
 * helper checks, so initServices must run before any of them returns data, and releaseResources
 * undoes the binding. Server and network lists come from a JSON config, read from the files folder
 * when present and otherwise from the bundled resource. Profile actions act on profile files and
 * refresh the UI through the abstract applyProfileState.
 */
package com.eltatia.tunnel.procode.activities;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyberic.probasi.R;
import com.eltatia.tunnel.procode.logger.LogManager;
import com.eltatia.tunnel.procode.service.InjectorService;
import com.eltatia.tunnel.procode.service.OpenVPNService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.Consumer;

import unnamed.PrefsStore;
import unnamed.ProxyConfig;
import unnamed.Utils;
import unnamed.VpnSettings;

public abstract class ClientActivity extends AppCompatActivity implements OpenVPNService.EventReceiver {
    /**
     * Set by InjectorService.start to the running injector; InjectorService.startInjector reads
     * its connected flag to tell a newly registered callback that the tunnel is already up.
     */
    public static InjectorService currentService;
    /**
     * Null until onServiceConnected, and null again after a disconnect or releaseResources, which
     * is why every accessor below tests it.
     */
    protected OpenVPNService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVPNService.LocalBinder) binder).getService();
            // Events only start reaching this screen once the binding exists; releaseResources
            // removes the receiver before unbinding.
            service.addEventReceiver(ClientActivity.this);
            // after the first layout, when the spinners have their selections
            getWindow().getDecorView().post(() -> onPostBind());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the field cleared, the accessors fall back to their null or empty results until
            // the service binds again.
            service = null;
        }

    };

    public abstract void onPostBind();

    public abstract PendingIntent getPendingIntent(int requestCode);

    public abstract void applyProfileState(boolean connected, int flags, String profilePath);

    public void startVpnConnection() {
        OpenVPNService.addLog("Starting VPN connection");
    }

    public void onClipboardStringAvailable(String clipboard) {
    }

    public void onUpdateProgress() {
    }

    public static String formatDuration(long seconds) {
        // Hours do not wrap: 3725 seconds gives 01:02:05, and 90000 gives 25:00:00.
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    // Config: Servers.js in the files folder, else the one shipped with the app
    public JSONObject getConfig() throws JSONException {
        File file = new File(getFilesDir(), "Servers.js");
        try {
            // The whole stream is read as text and parsed on every call, so getNetworks and
            // getServers each reread and reparse the config.
            return new JSONObject(Utils.readAll(file.exists() ? new FileInputStream(file) : getResources().openRawResource(R.raw.default_config)));
        } catch (IOException e) {
            // I/O failures are rethrown as JSONException, so callers handle a single checked
            // exception type.
            throw new JSONException(e.toString());
        }
    }

    public JSONArray getNetworks() throws JSONException {
        return getConfig().getJSONArray("Networks");
    }

    public JSONArray getServers() throws JSONException {
        return getConfig().getJSONArray("Servers");
    }

    public void initDefaults() {
        VpnSettings settings = VpnSettings.getInstance(this);
        try {
            // The version is stored only while no Servers.js exists, that is, from the bundled
            // config; a missing Version key throws JSONException, which is ignored.
            if (!new File(getFilesDir(), "Servers.js").exists())
                settings.setConfigVersion(getConfig().getString("Version"));
        } catch (JSONException ignored) {
        }
    }

    public void initPrefs(PrefsStore prefs) {
        // Each pair is a key and then its default; a default is written only when the key has no
        // stored value, so existing choices are kept.
        String[][] defaults = {{"vpn_proto", "adaptive"}, {"ipv6", "default"}, {"conn_timeout", "60"}, {"compression_mode", "yes"}};
        for (String[] d : defaults)
            if (prefs.getString(d[0]) == null)
                prefs.setString(d[0], d[1]);
    }

    public void initServices() {
        // BIND_AUTO_CREATE creates the service when needed; the service field is filled later, in
        // onServiceConnected.
        bindService(new Intent(this, OpenVPNService.class), connection, BIND_AUTO_CREATE);
    }

    // the screen's MENU view opens the drawer
    public void initNavigation() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subclasses that implement LogManager.Listener are registered on every resume; LogManager
        // ignores duplicates.
        if (this instanceof LogManager.Listener)
            LogManager.addListener((LogManager.Listener) this);
    }

    public void releaseResources() {
        // The receiver is removed and the service unbound only while a service is held; the field
        // is cleared either way.
        if (service != null) {
            service.removeEventReceiver(this);
            unbindService(connection);
        }
        service = null;
    }

    public void unregisterReceivers() {
        // Removes this screen from the injector's callback map, where
        // InjectorService.startInjector adds it when the screen implements VpnCallback.
        InjectorService.callbacks.remove(this);
    }

    // Service state
    public OpenVPNService.ProfileList getServiceInstance() {
        return service == null ? null : service.getProfileList();
    }

    public OpenVPNService.ProfileList getProfileImporter() {
        return getServiceInstance();
    }

    public OpenVPNService.Profile getServiceProfile() {
        return service == null ? null : service.getCurrentProfile();
    }

    public boolean isVpnRunning() {
        return service != null && service.isActive();
    }

    public OpenVPNService.EventMsg getStatus() {
        return service == null ? null : service.getLastEvent();
    }

    // none is held back: each event reaches onServiceStatus, and the last is getStatus()
    public OpenVPNService.EventMsg getPendingStatus() {
        return null;
    }

    public OpenVPNService.ConnectionStats getConnectionStats() {
        // While unbound, this returns an empty stats object rather than null, so callers can read
        // it without a check.
        return service == null ? new OpenVPNService.ConnectionStats() : service.getConnectionStats();
    }

    public void requestStop(boolean userRequested) {
        // Any stop request stops the service's connection when bound, whatever the value of
        // userRequested.
        if (service != null)
            service.stopConnection();
    }

    public void startProfileConnect(String profileName, String server, String proto, String ipv6, String timeout, String username, String password, boolean savePassword,
                                    String pkPassword, String response, String profilePath, String compression, String proxyName, String proxyUsername, String proxyPassword,
                                    boolean proxyAllowCreds, boolean otherClientInstalled) {
        // While unbound, the request is dropped without any message.
        if (service == null)
            return;
        // The profile is looked up by name in the bound service's list; an unknown name shows an
        // error dialog titled with the not-found string.
        OpenVPNService.Profile profile = getServiceInstance().getProfileByName(profileName);
        if (profile == null) {
            showErrorDialog(getStringRes(R.string.profile_not_found), profileName);
            return;
        }
        service.connect(profile, username, password, otherClientInstalled);
    }

    // Profiles
    public ProxyConfig getSelectedProxy() {
        return new ProxyConfig(PreferenceManager.getDefaultSharedPreferences(this));
    }

    public void refreshProfileUi(boolean keepSelection) {
        // With keepSelection false and a bound service, the subclass is told the current running
        // state, with flag value 65536 and no profile path.
        if (!keepSelection && service != null)
            applyProfileState(isVpnRunning(), 65536, null);
    }

    public void openProfileChooser(OpenVPNService.Profile profile, Consumer<String> onChosen) {
        // A known profile skips the dialog and hands its file path straight to the callback.
        if (profile != null) {
            onChosen.accept(profile.file.getPath());
            return;
        }
        OpenVPNService.ProfileList list = getServiceInstance();
        // A null list (unbound) and an empty list both end in a toast, so the dialog never opens
        // with no entries.
        if (list == null || list.isEmpty()) {
            showToast(getStringRes(R.string.no_profiles_loaded));
            return;
        }
        String[] names = new String[list.size()];
        // Names are collected in list order, so the tapped index maps back to the same profile in
        // the click handler.
        for (int i = 0; i < names.length; i++)
            names[i] = list.get(i).getName();
        new AlertDialog.Builder(this).setTitle(R.string.select_profile)
                .setItems(names, (d, which) -> onChosen.accept(list.get(which).file.getPath())).show();
    }

    public void openFilePicker(int requestCode, int title) {
        // Any MIME type is accepted, and CATEGORY_OPENABLE limits results to content that can be
        // opened as a stream; the result comes back with requestCode.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, getString(title)), requestCode);
    }

    public void importPkcs12(String path) {
        try {
            Intent intent = KeyChain.createInstallIntent();
            // The whole file is read into memory and handed to the KeyChain installer; any read or
            // launch failure becomes a toast with the exception message.
            intent.putExtra(KeyChain.EXTRA_PKCS12, Files.readAllBytes(new File(path).toPath()));
            startActivity(intent);
        } catch (Exception e) {
            showToast("Import PKCS#12 Error: " + e.getMessage());
        }
    }

    public void renameProfile(String oldName, String newName) {
        OpenVPNService.ProfileList list = getServiceInstance();
        OpenVPNService.Profile profile = list == null ? null : list.getProfileByName(oldName);
        // The rename is refused when the old profile is missing, the new name is empty, or another
        // profile already has the new name.
        if (profile == null || newName.isEmpty() || list.getProfileByName(newName) != null) {
            showToast("Rename failed");
            return;
        }
        try {
            // The new file stays in the same folder, named by OpenVPNService.Profile.fileName.
            File target = new File(profile.file.getParentFile(), OpenVPNService.Profile.fileName(newName));
            // File.renameTo reports failure as false rather than throwing, so this turns it into
            // an exception carrying the target name for the toast.
            if (!profile.file.renameTo(target))
                throw new Exception(target.getName());
            refreshProfileUi(false);
        } catch (Exception e) {
            showToast("Rename failed: " + e.getMessage());
        }
    }

    public void showDeleteProfileDialog(String profileName) {
        new AlertDialog.Builder(this).setTitle(R.string.delete_profile_title).setMessage(profileName)
                .setPositiveButton(R.string.profile_context_menu_delete, (d, w) -> {
                    OpenVPNService.ProfileList list = getServiceInstance();
                    OpenVPNService.Profile profile = list == null ? null : list.getProfileByName(profileName);
                    // The profile is looked up at confirm time, so one removed meanwhile is simply
                    // skipped; the UI refreshes only when the deletion succeeded.
                    if (profile != null && profile.isDeletable() && profile.file.delete())
                        refreshProfileUi(false);
                })
                .setNegativeButton(R.string.profile_context_cancel, null).show();
    }

    public void createShortcut(String profileName, String shortcutName) {
        Intent intent = new Intent(this, OpenVPNClient.class).setAction(Intent.ACTION_VIEW)
                .putExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME", profileName);
        ShortcutManager manager = getSystemService(ShortcutManager.class);
        // The profile name serves as the shortcut ID, and also as the label when no shortcut name
        // is given.
        ShortcutInfo info = new ShortcutInfo.Builder(this, profileName).setShortLabel(shortcutName.isEmpty() ? profileName : shortcutName)
                .setIcon(Icon.createWithResource(this, R.drawable.info)).setIntent(intent).build();
        // A missing ShortcutManager and a refused pin request both end in the same toast.
        if (manager == null || !manager.requestPinShortcut(info, null))
            showToast("Shortcut not supported");
    }

    // Helpers
    public String getStringRes(int resId) {
        return getString(resId);
    }

    public void showToast(String message) {
        // Posting to the UI thread lets background threads call this directly.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }

    public void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public void showWarningDialog(String title, String message, Runnable onConfirm) {
        // Only confirming runs the callback, and no cancel button is set.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, (d, w) -> onConfirm.run()).show();
    }

    public boolean isPackageInstalled(String packageName) {
        try {
            // A NameNotFoundException means the package is not installed; flags 0 asks for no
            // extra package details.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
