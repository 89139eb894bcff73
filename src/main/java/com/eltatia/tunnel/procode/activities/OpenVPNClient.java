/*
 * Runs the main VPN screen. It loads network tweaks and server entries from the app config into
 * two spinners, writes a generated .ovpn profile for each server, and on connect starts either the
 * injector service or, for tunnel type 6, the socks VPN service. Service events pass through
 * handleStatus. That method calls applyProfileState to rebuild the profile, credential and button
 * groups, and calls setStatusText or setStatusMessage to recolor the status line. While connected,
 * a one-second handler loop keeps the traffic counters current. Autostart from an intent only runs
 * after onPostBind and onStart have both set their bit in startFlags. The drawer and options menu
 * open dialogs for custom tweaks, clipboard config import, update checks, ads and review prompts.
 */
package com.eltatia.tunnel.procode.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.cyberic.probasi.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.eltatia.tunnel.procode.logger.JcLogs;
import com.eltatia.tunnel.procode.logger.LogManager;
import com.eltatia.tunnel.procode.service.InjectorService;
import com.eltatia.tunnel.procode.service.OpenVPNService;
import com.eltatia.tunnel.procode.service.SocksVPNService;
import com.eltatia.tunnel.procode.view.RippleBackground;
import com.eltatia.tunnel.procode.wifi.MainActivityWifi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.openvpn.openvpn.ClientAPI_ConnectionInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AdError;
import unnamed.AdRequest;
import unnamed.AppUpdateInfo;
import unnamed.AppUpdateManager;
import unnamed.AppUpdateManagerFactory;
import unnamed.ConfigParser;
import unnamed.CrashHandler;
import unnamed.CredentialStore;
import unnamed.DeviceInfoSender;
import unnamed.DialogListener;
import unnamed.FullScreenCallback;
import unnamed.FullScreenError;
import unnamed.InstallListener;
import unnamed.InterstitialAd;
import unnamed.InterstitialLoadCallback;
import unnamed.NetworkListAdapter;
import unnamed.OvpnConfig;
import unnamed.OvpnServer;
import unnamed.PrefsStore;
import unnamed.ProfileListAdapter;
import unnamed.ProxyConfig;
import unnamed.ResourceUpdateTask;
import unnamed.ReviewException;
import unnamed.ReviewManager;
import unnamed.ReviewManagerFactory;
import unnamed.RewardItem;
import unnamed.RewardedAd;
import unnamed.RewardedLoadCallback;
import unnamed.ServerPinger;
import unnamed.SpinnerUtil;
import unnamed.SuccessListener;
import unnamed.Task;
import unnamed.TrafficMonitor;
import unnamed.UpdateChecker;
import unnamed.UrlConfig;
import unnamed.Utils;
import unnamed.VpnCallback;
import unnamed.VpnSettings;

/**
 * Main UI and Control Class
 */
public class OpenVPNClient extends ClientActivity implements LogManager.Listener, NavigationView.OnNavigationItemSelectedListener, ServerPinger.Callback, DialogListener.Callback, UpdateChecker.Callback, DeviceInfoSender.Callback, VpnCallback, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener {
    public static final String[] tabTitles = new String[]{"Home", "Output"};
    // Credential preference keys
    public static String usernameKey = "VPN_USERNAME";
    public static String passwordKey = "VPN_PASSWORD";
    /**
     * Preference key for the Name of the server entry last picked on the profile spinner;
     * onItemSelected writes it on every profile selection.
     */
    public static String selectedProfileKey = "SELECTED_PROFILE";
    /**
     * Preference key for the network spinner position. onItemSelected stores it, and initMainViews
     * restores it with 0 as the default.
     */
    public static String selectedNetworkKey = "SELECTED_NETWORK";
    /**
     * Drives the stats loop. scheduleRefresh posts statsRunnable one second ahead, and
     * refreshStats posts it again after each refresh, so the loop repeats until cancelRefresh
     * removes the pending callback.
     */
    public final Handler uiHandler = new Handler();
    public final Runnable statsRunnable = () -> refreshStats();
    /**
     * Separate handler for the dynamic-challenge timeout, so cancelTimeout never touches the stats
     * loop on uiHandler.
     */
    public final Handler timeoutHandler = new Handler();
    /**
     * Posted by scheduleTimeout with the profile's challenge timeout. If the VPN is still down
     * when it fires, it forces a profile rebuild (the 65536 bit), which clears the credential
     * fields and shows the challenge again.
     */
    public final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isVpnRunning()) {
                applyProfileState(false, 65536, null);
            }
        }
    };

    /**
     * Credential widgets of the bound profile. applyProfileState fills and shows them,
     * connectWithProfile reads the pk password and response from them, and clearCredentialFields
     * empties the four EditTexts.
     */
    public TextView challengeText;
    public EditText usernameField;
    public EditText passwordField;
    public EditText pkPasswordField;
    public EditText responseField;
    /**
     * These two fields are what the user actually types. On connect their text is copied into the
     * VPN_USERNAME and VPN_PASSWORD preferences, which startVpn, connectWithProfile and
     * sendDeviceInfo read back. setConnectionControls disables both fields while a session is
     * active.
     */
    public EditText tkUsernameField;
    public EditText tkPasswordField;
    public CheckBox passwordSaveCheck;
    public CheckBox pkPasswordSaveCheck;
    /**
     * Payload editor inside the custom tweak dialog. It stays null until showCustomTweakDialog
     * runs for the first time, which is why onConfigVersion checks it before writing.
     */
    public EditText customTweakEditor;
    public TextView durationText;
    public TextView bytesInText;
    public TextView bytesOutText;

    /**
     * Row containers that applyProfileState shows or hides depending on the profile's needs and on
     * whether the VPN is connected.
     */
    public View buttonGroup;
    public View profileGroup;
    public View proxyGroup;
    public View serverGroup;
    public View usernameGroup;
    public View challengeGroup;
    public View passwordGroup;
    public View pkPasswordGroup;
    public View connDetailsGroup;
    public View statsExpansionGroup;
    public View infoGroup;
    public Button updateButton;

    // Swipe Menu Drawer
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;

    public Spinner profileSpinner;
    public Spinner proxySpinner;
    public Spinner serverSpinner;

    public ImageButton profileEditButton;

    public TextView ipLocalText;
    public RippleBackground rippleBackground;
    /**
     * Profile name queued by handleAutostart. applyProfileState consumes it once, and only while
     * disconnected: it uses the name as the fallback profile and arms autoconnect. Any click in
     * onClick drops it.
     */
    public String pendingProfile;

    public RewardedAd rewardedAd;
    /**
     * Set by the update menu items. onNoUpdate only toasts when it is true, so the automatic
     * checks from onResume and initMainViews give no feedback.
     */
    public boolean checkingUpdates;
    public boolean initialized = false;
    public ProgressBar progressBar;

    public ImageView statusIcon;
    public TextView statusText;
    /**
     * When an update download reports DOWNLOADED, a snackbar offers to install it.
     */
    public InstallListener installListener = new InstallListener() {
        @Override
        public void onStateUpdate(InstallState installState) {
            if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                popupSnackbarForCompleteUpdate();
            }
        }
    };


    public TextView lastPacketRecvText;
    public TextView detailsMoreLessText;
    public View postImportHelpBlurb;
    public ImageView connectButton;
    public ImageView disconnectButton;

    public Spinner networksSpinner;
    public ScrollView mainScrollView;
    public TextView expireDateText;
    public ImageView iconImage;
    public ProfileListAdapter profileAdapter;
    public SharedPreferences.Editor prefsEditor;
    public TextView statusLabel;
    /**
     * Backing list of profileAdapter. rebuildServerConfigs puts the synthetic "Auto Server" entry
     * first and then the config servers in array order, so profile spinner position 0 means a
     * random server pick.
     */
    public ArrayList<JSONObject> serverList;
    public SharedPreferences prefs;
    public NetworkListAdapter networkAdapter;
    /**
     * Set at the end of onCreate's early setup. handleStatus checks it before showing an
     * interstitial on a plain disconnected event.
     */
    public boolean created = false;
    /**
     * True between onConnecting and the next connected, disconnected or auth-failed callback. In
     * type 6 mode, handleStatus shows "Connecting" instead of "Connected" while it is set.
     */
    public boolean connecting = false;
    public ImageView mainButton;
    //Review Info
    public ReviewInfo reviewInfo;


    public ReviewManager reviewManager;

    public AppUpdateManager updateManager;

    public PrefsStore appPrefs;
    public CredentialStore credentialStore;

    /**
     * Random index into getServers(), drawn on every startVpn call. getSelectedProfileName and
     * applyProfileState reuse it when "Auto" is selected, so the UI and the connection resolve to
     * the same server's profile. It starts at 0 before the first connect.
     */
    public int selectedServerIndex;
    /**
     * Created in each onResume and cancelled in onPause. A cancelled Timer cannot schedule again,
     * so every resume needs a new one.
     */
    public Timer localLineTimer;
    public List<JSONObject> networkList;
    public final String stopAction = "stop";
    /**
     * Bit 1 is set in onPostBind (service bound) and bit 2 in onStart. handleAutostart does
     * nothing until both are present, whichever callback arrives first.
     */
    public int startFlags = 0;
    /**
     * Holds int casts of the byte counters from refreshTrafficStatsSafe, so counts beyond
     * Integer.MAX_VALUE wrap.
     */
    public int lastBytesOut = 0;
    public int lastBytesIn = 0;
    /**
     * Connected state that applyProfileState last rendered. A rebuild is skipped when the new
     * state matches this value, unless the 65536 bit forces it.
     */
    public boolean isConnected = false;
    // In-App Update
    public final int updateRequestCode = 11;
    //Interstical Ad
    public InterstitialAd interstitialAd;
    /**
     * A second review manager created in onCreate. Its completed request only stores reviewInfo
     * and launches nothing.
     */
    public ReviewManager startReviewManager;
    public VpnSettings vpnSettings;
    /**
     * Shared traffic stats object. Type 6 reads its counters for display, and the OpenVPN path
     * copies service stats into it.
     */
    public TrafficMonitor.Stats trafficMonitor;
    /**
     * Tracks the warning dialog. It is PENDING while the dialog is open, and handleStatus may
     * replace it with the autostart state so that confirming the dialog finishes the activity.
     */
    public VpnState pendingState = VpnState.DISABLED;
    /**
     * Autostart progress: DISABLED, then ENABLED, which onStart turns into ENABLED_ACROSS_ONSTART.
     * Any click resets it to DISABLED. onActivityResult and handleStatus read it to decide whether
     * to retry or finish.
     */
    public VpnState autostartState = VpnState.DISABLED;

    /**
     * Stops the current service only when the injector reports running, then always sends
     * stopService through the application context, so it works without an activity instance.
     */
    public static void stopInjectorService() {
        if (ClientActivity.currentService != null && InjectorService.isRunning)
            ClientActivity.currentService.stop();
        OpenVPNApplication.getInstance().stopService(new Intent(OpenVPNApplication.getInstance(), InjectorService.class));
    }

    @Override
    public void onPostBind() {
        // Marks the service-bound bit, tries a pending autostart, and replays the current service
        // status into the UI through syncStatus.
        Log.d("OpenVPNClient", "CLI: post bind");
        startFlags |= 1;
        handleAutostart(isVpnRunning());
        syncStatus();
    }

    public final void showInterstitialAd() {
        // No-op until an interstitial has loaded. The dismiss and failure callbacks null the field
        // again, so each load gives at most one showing.
        if (interstitialAd != null) {
            interstitialAd.show(OpenVPNClient.this);
        }
    }


    /**
     * true restores the idle look: connect button shown, ripple stopped, inputs enabled. false
     * shows the disconnect button and ripple and locks the inputs. Callers usually pass
     * !InjectorService.isRunning, so a running injector always shows the active state.
     */
    public final void setConnectionControls(boolean cont) {
        if (cont) {
            rippleBackground.stopRippleAnimation();
            disconnectButton.setVisibility(View.GONE);
            connectButton.setVisibility(View.VISIBLE);
        } else {
            disconnectButton.setVisibility(View.VISIBLE);
            connectButton.setVisibility(View.GONE);
            rippleBackground.startRippleAnimation();
        }
        // Locking these inputs while active prevents a change of credentials, network or server in
        // the middle of a session.
        tkUsernameField.setEnabled(cont);
        tkPasswordField.setEnabled(cont);
        networksSpinner.setEnabled(cont);
        profileSpinner.setEnabled(cont);
    }

    /**
     * Shows the "Notes" string of the loaded config in a custom dialog. If the key is missing,
     * getString throws JSONException, the stack trace is printed, and no dialog appears.
     */
    public final void showNotificationDialog() {
        try {
            androidx.appcompat.app.AlertDialog myalert;
            androidx.appcompat.app.AlertDialog.Builder alertDialogNote = new
                    androidx.appcompat.app.AlertDialog.Builder(this,
                    R.style.AlertDialogTheme);

            myalert = alertDialogNote.create();

            final View view = getLayoutInflater().inflate(R.layout.notification_layout, null);
            TextView title = view.findViewById(R.id.notice);
            // Reading the config before show() means a missing "Notes" key aborts before anything
            // is displayed.
            title.setText(getConfig().getString("Notes"));

            // getWindow() is available right after create(), so the background can be styled
            // before show().
            myalert.getWindow().setBackgroundDrawableResource(R.drawable.alert_dialog_bg);

            myalert.setView(view);

            view.findViewById(R.id.notif_dismiss_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myalert.dismiss();
                }
            });
            myalert.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a fixed follow message whose button opens an external group page through a chooser and
     * then closes the dialog. onCreate shows it once, guarded by WELCOME_NOTIF, and the menu and
     * drawer show it on demand. Any exception only produces a toast.
     */
    public final void showTelegramDialog() {
        try {
            androidx.appcompat.app.AlertDialog myalert;
            androidx.appcompat.app.AlertDialog.Builder alertDialogNote = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);

            myalert = alertDialogNote.create();

            final View view = getLayoutInflater().inflate(R.layout.telegram_layout, null);
            TextView title = view.findViewById(R.id.confimsg);
            title.setText("For more update's follow our Telegram Group..");

            myalert.getWindow().setBackgroundDrawableResource(R.drawable.alert_dialog_bg);

            myalert.setView(view);
            View rememberBtn = view.findViewById(R.id.appButton1);
            //get button ID
            rememberBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"));
                    // NEW_TASK keeps the browser in its own task, separate from this activity.
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A chooser lets the user pick the app that opens the page, instead of relying
                    // on a default handler.
                    startActivity(Intent.createChooser(browserIntent, getText(R.string.open_with)));
                    myalert.dismiss();

                }

            });
            myalert.show();

        } catch (
                Exception e) {
            showToast("Error No Connection!");
        }
    }

    //load Reward Ad
    public final void loadRewardedAd() {
        RewardedAd.load(this, "ca-app-pub-0000000000000000/1111111111",
                new AdRequest.Builder().build(), new RewardedLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(AdError adError) {
                        Log.d("OpenVPNClient", adError.getMessage());
                        rewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        rewardedAd = ad;
                        Log.d("OpenVPNClient", "Thank you for your support.");
                    }
                });
    }

    //show reward Ad
    public final void showRewardedAd() {

        // Shows only an ad that has already loaded; the reward callback only logs.
        if (rewardedAd != null) {
            rewardedAd.show(this, rewardItem -> onRewardEarned(rewardItem));
        } else {
            Log.d("OpenVPNClient", "The rewarded ad wasn't ready yet.");
        }
    }

    /**
     * Invoked when the user earns the reward; it only writes a log line.
     */
    public static void onRewardEarned(RewardItem rewardItem) {
        Log.d("OpenVPNClient", "The user earned the reward.");
    }

    /**
     * Target of promptProfile's chooser callback; it forwards the chosen path to
     * connectWithProfile.
     */
    private void connectProfileTask(String profile_path) {

        connectWithProfile(profile_path);
    }

    @Override
    public void onConfigVersion(String version) {
        // Skipped until the tweak dialog has been built once, because customTweakEditor is null
        // before that.
        if (customTweakEditor == null)
            return;
        customTweakEditor.setText(version);
    }

    @Override
    public void onExpireDateReceived(String expireDate) {
        // The literal "none" means no expiry, and the label is left untouched. Any other value
        // shows the formatted date followed by the day count from formatDaysLeft.
        if (!expireDate.equals("none")) {
            String myexpire = "Expire Date: " + formatExpireDate(expireDate) + " | " + formatDaysLeft(expireDate);
            expireDateText.setText(myexpire);
        }
    }

    /**
     * Parses with pattern yyyy-MM-dd hh:mm:ss and reformats as full month name, day and year. If
     * parsing fails, the input string comes back unchanged. The hh field is 12-hour, and because
     * SimpleDateFormat is lenient by default, hours from 13 to 23 are rolled forward instead of
     * rejected.
     */
    public final String formatExpireDate(String str_date) {
        SimpleDateFormat oldformat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

        Date testDate;

        try {
            testDate = oldformat.parse(str_date);
            str_date = new SimpleDateFormat("MMMM dd, yyyy").format(testDate);
        } catch (ParseException err) {
        }
        return str_date;
    }

    //newReload Networks
    public void reloadNetworks() {
        try {
            if (networkList.size() > 0) {
                networkList.clear();
            }
            JSONArray currentNetworks = getNetworks();
            for (int i = 0; i < currentNetworks.length(); i++) {
                networkList.add(currentNetworks.getJSONObject(i));
            }
            // Sorting changes each tweak's position, so the network index saved in preferences
            // refers to the sorted order.
            Collections.sort(networkList, getNameComparator());
            networkAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    /**
     * Compares Name with String.compareTo, which is case-sensitive: "Zeta" sorts before "alpha"
     * because uppercase code points are lower. A pair where either entry lacks Name compares as
     * equal.
     */
    public final Comparator<JSONObject> getNameComparator() {
        return (a, b) -> {
            try {
                return a.getString("Name").compareTo(b.getString("Name"));
            } catch (JSONException e) {
                return 0;
            }
        };
    }

    @Override
    public void onLogLine(String line) {
        // Log lines only go to standard output.
        System.out.println(line);
    }


    public void rebuildServerConfigs() {
        try {
            // listFiles returns null when the path is not a readable directory. requireNonNull
            // then throws into the outer catch, and serverList is never cleared.
            File[] files = getFilesDir().listFiles();
            Objects.requireNonNull(files);
            for (File file : files) {
                if (file.getAbsolutePath().toLowerCase().endsWith(".ovpn")) {
                    file.delete();
                }
            }
            if (serverList.size() > 0)
                serverList.clear();

            // First add profile
            JSONObject auto = new JSONObject();
            // Placeholder entry for the random pick. startVpn and getSelectedProfileName treat
            // position 0 specially, so this entry must stay first.
            auto.put("Name", "Auto Server");
            auto.put("Flag", "AA.png");
            auto.put("ServerHostND", "");
            auto.put("ServerHostCF", "");
            auto.put("ServerHostWS", "");
            auto.put("ServerHostUDP", "");
            auto.put("ServerHostDNSTT", "");
            auto.put("Category", "Random");
            auto.put("OpenVPNTCPPort", "");
            auto.put("OpenVPNSSLPort", "");


            serverList.add(auto);
            ConfigParser configParser = new ConfigParser();
            configParser.parse(new InputStreamReader(getResources().openRawResource(R.raw.config)));
            OvpnConfig config = configParser.build();

            ResourceUpdateTask resourceUpdateTask = new ResourceUpdateTask(this);
            resourceUpdateTask.execute(new String[0]);
            JSONArray servers = getServers();
            for (int s = 0; s < servers.length(); s++) {
                JSONObject server = servers.getJSONObject(s);
                String buildName = server.getString("Name");
                String buildPort = server.getString("OpenVPNTCPPort");

                // The same parsed config object is changed on every pass. Each iteration
                // overwrites the first connection's host and port before generate() runs, so each
                // file gets only its own server's port.
                OvpnServer overrideServer = config.connections[0];
                // Every generated profile targets loopback on the server's TCP port, so the real
                // server host never appears in the .ovpn file.
                overrideServer.host = "127.0.0.1";
                overrideServer.port = buildPort;

                String fileName = String.format("%s.ovpn", URLEncoder.encode(buildName, "UTF-8"));
                String ovpnConfig = config.generate(this, true);

                File file = new File(getFilesDir(), fileName);
                try (OutputStream outputStream = new FileOutputStream(file)) {
                    outputStream.write(ovpnConfig.getBytes());
                    outputStream.flush();
                }

                serverList.add(servers.getJSONObject(s));
                // The adapter is notified after every add, so the spinner can show servers as they
                // are written.
                profileAdapter.notifyDataSetChanged();

            }
        } catch (Exception e) {
            showToast("Server Error: " + e.getMessage());
        }
    }

    @Override
    public void onServiceStatus(OpenVPNService.EventMsg status) {
        // Live events pass hide_help_blurb=false and fromCache=false. This lets core thread
        // active/inactive events drive applyProfileState, and lets the TAP and TUN error dialogs
        // appear.
        handleStatus(status, false, isVpnRunning(), false);
    }

    @Override
    public void onProgress(String output) {
    }

    @Override
    public void onConnecting() {
        // Clears the old session's counters and info rows before the new session starts reporting.
        resetStats();
        setConnectionControls(!InjectorService.isRunning);
        statusLabel.setText("Connecting");
        statusText.setText(getString(R.string.connecting));
        connecting = true;
        // Starts the one-second stats loop, then refreshes once right away so the counters don't
        // wait a full second.
        scheduleRefresh();
        refreshTrafficStatsSafe();
    }

    @Override
    public void onConnected() {
        // Scrolls to the top so the connected status and controls are in view.
        mainScrollView.fullScroll(ScrollView.FOCUS_UP);

        statusLabel.setTextColor(getResources().getColor(R.color.connect_color));
        statusText.setTextColor(getResources().getColor(R.color.connect_color));
        statusLabel.setText("Connected");
        statusText.setText(getString(R.string.connected));
        mainButton.setBackground(getDrawable(R.drawable.butom));
        // Clearing the flag stops handleStatus's type 6 branch from overriding "Connected" with
        // "Connecting".
        connecting = false;
    }

    @Override
    public void onDisconnected() {
        // Reflects whether the injector is still running rather than forcing the idle state.
        setConnectionControls(!InjectorService.isRunning);
        connecting = false;
        mainButton.setBackground(getDrawable(R.drawable.bg_circle_border_light));
        statusLabel.setTextColor(getResources().getColor(R.color.disconnectedcolor));
        statusText.setTextColor(getResources().getColor(R.color.disconnectedcolor));
        statusLabel.setText("Disconnected");
        statusText.setText(getString(R.string.disconnected));
    }

    @Override
    public void onAuthFailed() {
        setConnectionControls(!InjectorService.isRunning);
        connecting = false;
        statusLabel.setTextColor(getResources().getColor(R.color.disconnectedcolor));
        statusText.setTextColor(getResources().getColor(R.color.disconnectedcolor));
        statusLabel.setText("Disconnected");
        statusText.setText(getString(R.string.disconnected));
        showToast("Authenticationn failed");
    }

    @Override
    public void onUpdateProgress() {
        // Runs onReset with true whenever the callback reports update progress.
        onReset(true);
    }

    public final void onReset(boolean reset) {
    }

    @Override
    public void startVpnConnection() {
        // The permission request may itself start the tunnel when consent already exists, because
        // requestVpnPermission goes straight to the socks service or promptProfile; the superclass
        // start then follows.
        requestVpnPermission();
        super.startVpnConnection();
    }

    /**
     * Acts only once bits 1 and 2 of startFlags are both set. It reads the autostart profile extra
     * and removes it, so an intent triggers at most once. When the VPN is down and the profile
     * exists, the name is queued and true tells the caller to force a rebuild that picks it up.
     * When a different profile is running, the name is queued, a stop is requested, and the method
     * returns false.
     */
    public final boolean handleAutostart(boolean running) {
        if ((startFlags & (1 | 2)) == (1 | 2)) {
            Intent intent = getIntent();
            String name = intent.getStringExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME");
            if (name != null) {
                pendingProfile = null;
                Log.d("OpenVPNClient", String.format("CLI: autostart: %s", name));
                intent.removeExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME");
                if (!running) {
                    OpenVPNService.ProfileList service = getServiceInstance();
                    if (service != null && service.getProfileByName(name) != null) {
                        pendingProfile = name;
                        return true;
                    }
                    // Reached when the service is unbound or has no profile by that name. The
                    // error dialog names the missing profile, and nothing is queued.
                    showErrorDialog(getStringRes(R.string.profile_not_found), name);
                } else if (!getServiceProfile().getName().equals(name)) {
                    pendingProfile = name;
                    // Queuing before stopping lets applyProfileState use the name once a
                    // disconnected state is rendered after the stop.
                    requestStop(false);
                }
            }
        }
        return false;
    }

    /**
     * Only types 2 (profile) and 3 (PKCS#12) open the picker; any other value returns silently.
     * The same numbers are the request codes that onActivityResult and onRequestPermissionsResult
     * route on.
     */
    public final void startFilePicker(int requestType) {
        int requestCode;
        int title;
        switch (requestType) {
            case 2:
                requestCode = 2;
                title = R.string.select_profile;
                break;

            case 3:
                requestCode = 3;
                title = R.string.select_pkcs12;
                break;

            default:
                return;
        }
        openFilePicker(requestCode, title);
    }

    //check official update
    public void checkForUpdates() {
        // Builds a fresh checker for every call, pointed at the configured update URL. Results
        // come back through this activity's UpdateChecker.Callback methods. onResume and
        // initMainViews both call this.
        UpdateChecker checker = new UpdateChecker(this);
        checker.setUrl(new UrlConfig().updateUrl);
        checker.setCallback(this);
        checker.start();
    }

    @Override
    public void onNoUpdate(String version) {
        // Only the toast reaches the user, and only after a manual check has set checkingUpdates.
        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);
        // Dialog building
        alert.setTitle("No Update");

        alert.setMessage("Sorry there's no Update Available. Your current Server Version is " + version);
        alert.setPositiveButton("Ok", null);
        if (checkingUpdates)
            showToast("No Update Available!");
    }

    /**
     * Returns the "Version" string of the config, or "1.0" when the key is absent.
     */
    public final String getAppVersion() {
        try {
            return getConfig().getString("Version");
        } catch (JSONException e) {
            return "1.0";
        }
    }

    public final void openMarketPage() {
        // The market: scheme opens the store listing for this package. When no app can handle it,
        // ActivityNotFoundException leads to a toast.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onError(String message) {
        // Any reported error both informs the user and tears the session down through
        // disconnectVpn.
        showToast(message);
        disconnectVpn();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both the in-app update check and the config update check run on every resume, not just
        // at launch.
        checkInAppUpdate();
        checkForUpdates();

        String version = getAppVersion();
        TextView configVersion = findViewById(R.id.config_version);
        // The config version label is refreshed on each resume, so a config imported in the
        // meantime shows up.
        configVersion.setText(version);
        // Update Ip local
        localLineTimer = new Timer();
        // A zero delay and a 1000 ms period update the network label immediately and then every
        // second. The Timer runs on its own thread, so runOnUiThread is needed because the views
        // may only be touched on the main thread.
        localLineTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateNetworkType();
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Wi-Fi is checked first, so a device connected to both Wi-Fi and mobile data shows "WI-FI".
     * The address comes from Utils.getIpAddress in both connected cases.
     */
    public final void updateNetworkType() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo activeWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo activeCell = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (activeWifi.isConnected()) {
            ipLocalText.setText(" WI-FI: " + Utils.getIpAddress());
        } else if (activeCell.isConnected()) {
            ipLocalText.setText(" MOBILE: " + Utils.getIpAddress());
        } else {
            ipLocalText.setText(" NO CONNECTION");
        }
    }

    // In-App Update
    public final void checkInAppUpdate() {
        // Creates its own update manager and, when an update is available and the immediate type
        // is allowed, starts the blocking update flow with request code 11. A failure to send the
        // intent is only logged.
        AppUpdateManager manager = AppUpdateManagerFactory.create(this);
        manager.getAppUpdateInfo().addOnSuccessListener(new SuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

                    try {
                        manager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, OpenVPNClient.this, updateRequestCode);
                    } catch (IntentSender.SendIntentException e) {
                        Log.d("OpenVPNClient", "callInAppUpdate: " + e.getMessage());
                    }
                }
            }
        });
    }

    //update snackbar
    public final void popupSnackbarForCompleteUpdate() {
        // LENGTH_INDEFINITE keeps the snackbar up until the user taps Install or it is replaced,
        // so a finished download is not missed.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "New App is Ready", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Install", view -> updateManager.completeUpdate());

        snackbar.show();
    }

    //review manager handle
    public final void prepareReview() {
        // Requests review info asynchronously. handleReviewInfoResult stores the result and
        // launches the flow as soon as the request succeeds.
        reviewManager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> task = reviewManager.requestReviewFlow();
        task.addOnCompleteListener(this::handleReviewInfoResult);
    }

    private void handleReviewInfoResult(Task<ReviewInfo> task) {
        // On success the review flow is launched immediately; on failure a short toast appears and
        // nothing is retried.
        if (task.isSuccessful()) {
            reviewInfo = task.getResult();
            requestReview();
        } else {
            Toast.makeText(this, "Review failed to start", Toast.LENGTH_SHORT).show();
        }
    }

    private void handleStartReviewResult(Task<ReviewInfo> task) {
        // Only stores the review info; the launch is left to requestReview.
        if (task.isSuccessful()) {
            reviewInfo = task.getResult();
        } else {
            ((ReviewException) task.getException()).getErrorCode();
        }
    }

    public final void requestReview() {
        // The review flow is launched only after reviewInfo is set. onCreate calls this right
        // after prepareReview, so the launch normally happens from handleReviewInfoResult once the
        // request has completed.
        if (reviewInfo != null) {
            Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
            flow.addOnCompleteListener(task -> onInAppReviewDone(task));
        }
    }

    /**
     * Completion callback of the review flow; it does nothing with the result.
     */
    public static void onInAppReviewDone(Task<Void> result) {
    }

    public final void startRatingCountdown() {
        // One interval of 15000 ms equal to the total makes this a single delay. onFinish restarts
        // the app, so the deletions and config version set in showAlertDialog take effect on a
        // fresh start.
        new CountDownTimer(15000, 15000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Utils.restartApp(OpenVPNClient.this);
            }
        }.start();
    }

    public final void loadInterstitialAd() {
        // Loads an interstitial and installs callbacks that null the field on dismissal or show
        // failure, so showInterstitialAd never reuses an ad that was already used. A load failure
        // also leaves the field null.
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/2222222222", new AdRequest.Builder().build(), new InterstitialLoadCallback() {
            @Override
            public void onAdFailedToLoad(AdError adError) {
                Log.i("OpenVPNClient", adError.getMessage());
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                Log.i("OpenVPNClient", "onAdLoaded");
                ad.setFullScreenContentCallback(new FullScreenCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        interstitialAd = null;
                        Log.d("TAG", "The ad was dismissed.");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(FullScreenError adError) {
                        // Called when fullscreen content failed to show.
                        interstitialAd = null;
                        Log.d("TAG", "The ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        Log.d("TAG", "The ad was shown.");
                    }
                });
            }
        });
    }


    public void goToHome() {
        // Sends the user to the launcher through a HOME intent in a new task.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(startMain);
    }

    @Override
    public void onBackPressed() {
        // Moves the activity to the background instead of finishing it, so the bound service state
        // and current UI remain when the user comes back.
        goToHome(); //to avoid activity destruction
    }

    /**
     * Must run before initMainViews, which uses profileSpinner and other fields assigned here.
     * This activity is registered as the click, item-selection, touch and editor-action listener,
     * and as the context-menu host for both spinners and edit buttons.
     */
    public final void bindViews() {
        mainScrollView = findViewById(R.id.main_scroll_view);
        postImportHelpBlurb = findViewById(R.id.post_import_help_blurb);
        profileGroup = findViewById(R.id.profile_group);
        proxyGroup = findViewById(R.id.proxy_group);
        serverGroup = findViewById(R.id.server_group);
        usernameGroup = findViewById(R.id.username_group);
        passwordGroup = findViewById(R.id.password_group);
        pkPasswordGroup = findViewById(R.id.pk_password_group);
        challengeGroup = findViewById(R.id.cr_group);
        connDetailsGroup = findViewById(R.id.conn_details_group);
        statsExpansionGroup = findViewById(R.id.stats_expansion_group);
        infoGroup = findViewById(R.id.info_group);
        buttonGroup = findViewById(R.id.button_group);
        profileSpinner = findViewById(R.id.profile);
        profileEditButton = findViewById(R.id.profile_edit);
        proxySpinner = findViewById(R.id.proxy);
        ImageButton proxyEditButton = findViewById(R.id.proxy_edit);
        serverSpinner = findViewById(R.id.server);
        challengeText = findViewById(R.id.challenge);
        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
        pkPasswordField = findViewById(R.id.pk_password);
        responseField = findViewById(R.id.response);
        progressBar = findViewById(R.id.progress);
        passwordSaveCheck = findViewById(R.id.password_save);
        pkPasswordSaveCheck = findViewById(R.id.pk_password_save);
        statusText = findViewById(R.id.status);
        statusIcon = findViewById(R.id.status_icon);
        connectButton = findViewById(R.id.connect);
        disconnectButton = findViewById(R.id.disconnect);
        detailsMoreLessText = findViewById(R.id.details_more_less);
        lastPacketRecvText = findViewById(R.id.last_pkt_recv);
        durationText = findViewById(R.id.duration);
        bytesInText = findViewById(R.id.bytes_in);
        bytesOutText = findViewById(R.id.bytes_out);
        connectButton.setOnClickListener(this);
        disconnectButton.setOnClickListener(this);
        profileSpinner.setOnItemSelectedListener(this);
        proxySpinner.setOnItemSelectedListener(this);
        serverSpinner.setOnItemSelectedListener(this);
        registerForContextMenu(profileSpinner);
        registerForContextMenu(proxySpinner);
        // Touching the boxed details area toggles the expanded stats through onTouch.
        findViewById(R.id.conn_details_boxed).setOnTouchListener(this);
        profileEditButton.setOnClickListener(this);
        registerForContextMenu(profileEditButton);
        proxyEditButton.setOnClickListener(this);
        registerForContextMenu(proxyEditButton);
        usernameField.setOnEditorActionListener(this);
        passwordField.setOnEditorActionListener(this);
        pkPasswordField.setOnEditorActionListener(this);
        responseField.setOnEditorActionListener(this);
    }

    /**
     * Runs after bindViews, and after onCreate has set prefs, because it reads both. The adapters
     * are attached before reloadNetworks and rebuildServerConfigs, since those methods notify the
     * adapters. The saved network position is restored before this activity becomes the networks
     * listener.
     */
    public final void initMainViews() {
        statusLabel = findViewById(R.id.status);
        // Keeps the shared stats object and settings singleton for later calls to
        // refreshTrafficStatsSafe, startVpn and the type 6 checks.
        trafficMonitor = TrafficMonitor.getInstance().getStats();
        vpnSettings = VpnSettings.getInstance(this);
        networksSpinner = findViewById(R.id.networks);
        expireDateText = findViewById(R.id.expireDate);
        TextView config_version = findViewById(R.id.config_version);

        //profile change
        serverList = new ArrayList<>();
        profileAdapter = new ProfileListAdapter(this, serverList);
        profileSpinner.setAdapter(profileAdapter);
        //add networks to list
        networkList = new ArrayList<>();
        networkAdapter = new NetworkListAdapter(this, networkList);
        networksSpinner.setAdapter(networkAdapter);

        tkUsernameField = findViewById(R.id.tk_username);
        tkPasswordField = findViewById(R.id.tk_password);


        iconImage = findViewById(R.id.icon);
        mainButton = findViewById(R.id.botton);

        //Reload Networks
        reloadNetworks();

        //Rebuild server
        rebuildServerConfigs();

        // The stored position refers to the sorted network order that reloadNetworks produced just
        // above.
        networksSpinner.setSelection(prefs.getInt(OpenVPNClient.selectedNetworkKey, 0));

        config_version.setText(" : " + vpnSettings.getConfigVersion());

        networksSpinner.setOnItemSelectedListener(this);

        checkForUpdates();
        ipLocalText = findViewById(R.id.iplocal);
        rippleBackground = findViewById(R.id.content);

        //Remember password
        tkUsernameField.setText(prefs.getString("VPN_USERNAME", "demo_user"));
        tkPasswordField.setText(prefs.getString("VPN_PASSWORD", "demo_pass"));

        drawerLayout = findViewById(R.id.drawer);
        navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);

        // A permit-all thread policy means disk and network calls on the main thread are not
        // reported by StrictMode; the one-second network label refresh runs on that thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        //Side Menu
        findViewById(R.id.menu_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // open the left drawer
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
    }

    /**
     * Stops the stats loop, then releases resources and unregisters receivers before the activity
     * goes away.
     */
    public final void teardown() {
        cancelRefresh();
        releaseResources();
        unregisterReceivers();
    }


    /**
     * VpnService.prepare returns an intent when the user has not yet granted VPN consent; the
     * consent screen then runs with request code 1, handled in onActivityResult. A null result
     * means consent exists: the traffic monitor starts, and tunnel type 6 goes to SocksVPNService
     * while every other type goes through promptProfile.
     */
    public final void requestVpnPermission() {
        // Any pending challenge timeout is dropped so it cannot force a profile rebuild during
        // connection setup.
        cancelTimeout();
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            try {
                Log.d("OpenVPNClient", "CLI: requesting VPN actor rights");
                startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException ex) {
                Log.e("OpenVPNClient", "CLI: requesting VPN actor rights failed", ex);
                // Shown when the device has no activity able to handle the consent intent.
                showErrorDialog(getStringRes(R.string.vpn_permission_dialog_missing_title), getStringRes(R.string.vpn_permission_dialog_missing_text));
            }
        } else {
            trafficMonitor.start();
            Log.d("OpenVPNClient", "CLI: app is already authorized as VPN actor");
            if (vpnSettings.getTunnelType() == 6) {
                // Updates the controls right away for the socks path, which skips promptProfile
                // and its UI work.
                setConnectionControls(!InjectorService.isRunning);
                startService(new Intent(getBaseContext(), SocksVPNService.class).setAction("ESTABLISH_SERVICE_BUILDER"));
            } else
                promptProfile();
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        Log.d("OpenVPNClient", String.format("CLI: onActivityResult request=%d result=%d", request, result));
        switch (request) {
            // VPN permission
            case 1:
                switch (result) {
                    case Activity.RESULT_OK:
                        // After consent is granted, the flow forks just as in
                        // requestVpnPermission's already-authorized branch, but without starting
                        // the traffic monitor.
                        if (vpnSettings.getTunnelType() == 6) {
                            startService(new Intent(getBaseContext(), SocksVPNService.class).setAction("ESTABLISH_SERVICE_BUILDER"));
                        } else {
                            promptProfile();
                        }
                        break;

                    case Activity.RESULT_CANCELED:
                        // A consent refusal during autostart finishes the activity. If onStart had
                        // already promoted the state, it is demoted to ENABLED and consent is
                        // asked once more, so a second refusal finishes.
                        if (autostartState == VpnState.ENABLED) {
                            finish();
                        } else if (autostartState == VpnState.ENABLED_ACROSS_ONSTART) {
                            autostartState = VpnState.ENABLED;
                            requestVpnPermission();
                        }
                        break;
                }
                break;

            // PKCS#12 import
            case 3:
                if (result == Activity.RESULT_OK) {
                    // The picked file path arrives in the RESULT_PATH extra.
                    String path = data.getStringExtra("RESULT_PATH");
                    Log.d("OpenVPNClient", String.format("CLI: IMPORT_PKCS12: %s", path));
                    importPkcs12(path);
                }
                break;

            // profile import
            case 2:
                if (result == Activity.RESULT_OK) {
                    String path = data.getStringExtra("RESULT_PATH");
                    Log.d("OpenVPNClient", String.format("CLI: IMPORT_PROFILE: %s", path));
                    importProfileFile(path);
                }
                break;

            default:
                super.onActivityResult(request, result, data);
        }
    }

    /**
     * Resolves the server (a random one for spinner position 0, otherwise the one matching the
     * spinner's name) and the selected network. It copies their ports, tunnel options and proxy
     * into VpnSettings, checks the stored credentials, sends device info and starts
     * InjectorService. An empty server array makes nextInt throw IllegalArgumentException, which
     * the JSONException catch in callers does not cover.
     */
    public final void startVpn() throws JSONException {
        VpnSettings settings = VpnSettings.getInstance(this);
        // Clears a previous stop request so the new session is not treated as stopping.
        settings.setStopRequested(false);

        // A new random index is drawn on every call, even when a named server is selected; it only
        // matters for position 0.
        selectedServerIndex = (new Random()).nextInt(getServers().length());
        JSONObject selectedNetwork = (JSONObject) networksSpinner.getSelectedItem();

        JSONObject server;
        if (profileSpinner.getSelectedItemPosition() == 0) {
            server = getServers().getJSONObject(selectedServerIndex);
        } else {
            server = getSelectedServer();
        }
        settings.setSslPort(server.getString("OpenVPNSSLPort"));
        settings.setTcpPort(server.getString("OpenVPNTCPPort"));

        // "Namens" is optional per server; without it the name server setting keeps its previous
        // value.
        if (server.has("Namens")) {
            settings.setNameServer(server.getString("Namens"));
        }

        // Both TunnelType and PayloadMode are required. A network without them throws
        // JSONException out of this method to the caller's toast.
        int tunnelType = selectedNetwork.getInt("TunnelType");
        int payloadType = selectedNetwork.getInt("PayloadMode");

        settings.setTunnelType(tunnelType);
        settings.setPayloadMode(payloadType);
        settings.setServer(server);

        // Each optional network key is copied only when present. Keys missing from this tweak keep
        // whatever VpnSettings already holds from earlier sessions.
        try {
            if (selectedNetwork.has("Conn"))
                settings.setHysteriaConn(selectedNetwork.getString("Conn"));
            if (selectedNetwork.has("Recv"))
                settings.setHysteriaRecv(selectedNetwork.getString("Recv"));
            if (selectedNetwork.has("Upload"))
                settings.setHysteriaUpload(selectedNetwork.getString("Upload"));
            if (selectedNetwork.has("Download"))
                settings.setHysteriaDownload(selectedNetwork.getString("Download"));
            if (selectedNetwork.has("Key"))
                settings.setDnsttKey(selectedNetwork.getString("Key"));
            if (selectedNetwork.has("Dns"))
                settings.setDnsttDns(selectedNetwork.getString("Dns"));
            if (selectedNetwork.has("SNIHost"))
                settings.setSniHost(selectedNetwork.getString("SNIHost"));
            if (selectedNetwork.has("Payload"))
                settings.setPayload(selectedNetwork.getString("Payload"));
            // With ProxySettings, a Squid value that is empty or contains "Default" uses the
            // server's ServerHostND with the given port; any other value is used as the proxy
            // host. Without ProxySettings, the proxy is ServerHostND on port 80. A tweak saved
            // with auto-detect on therefore connects through ServerHostND:80.
            if (selectedNetwork.has("ProxySettings")) {
                JSONObject proxy = selectedNetwork.getJSONObject("ProxySettings");

                String squid = proxy.getString("Squid");
                settings.setProxyPort(proxy.getString("Port"));
                if (squid.contains("Default") || squid.isEmpty()) {
                    settings.setProxyHost(server.getString("ServerHostND"));
                } else {
                    settings.setProxyHost(squid);
                }
            } else {
                settings.setProxyHost(server.getString("ServerHostND"));
                settings.setProxyPort("80");
            }

        } catch (Exception e) {
            showToast("Start VPN Error: " + e.getMessage());
            return;
        }
        // The credentials are read back from preferences, which onClick has just filled from the
        // typed fields. An empty username or password stops here with a toast, and no service
        // starts.
        String myusername = prefs.getString("VPN_USERNAME", "demo_user");
        String mypassword = prefs.getString("VPN_PASSWORD", "demo_pass");
        if (myusername.isEmpty()) {
            showToast("Username empty!");
        } else if (mypassword.isEmpty()) {
            showToast("Password empty!");
        } else {
            // usernameKey and passwordKey hold the same key strings used for the reads above, so
            // these writes store the values that were just read.
            prefsEditor.putString(usernameKey, myusername).apply();
            prefsEditor.putString(passwordKey, mypassword).apply();
            // Set the Username and Password
            settings.setUsername(myusername);
            settings.setPassword(mypassword);
            // Device info is sent before the injector starts and does not wait for a reply.
            sendDeviceInfo();
            startService(new Intent(OpenVPNClient.this, InjectorService.class).setAction("START"));
        }
    }

    public final void promptProfile() {
        // Opens the profile chooser pre-set to the currently selected profile; the chosen path
        // flows to connectWithProfile.
        openProfileChooser(getSelectedProfile(), profilePath -> connectProfileTask(profilePath));
    }

    /**
     * Collects each optional value only when its row is visible, so hidden rows pass null.
     * Username and password come from the stored preferences rather than the profile fields. The
     * method persists per-profile save choices and secrets, clears the input fields, reads the
     * connection preferences and hands everything to startProfileConnect.
     */
    public final void connectWithProfile(String profile_path) {
        String savedUsername = prefs.getString("VPN_USERNAME", "demo_user");
        appPrefs.setString("n_username", savedUsername);
        // Forcing the save box on makes the password branch below store the auth password for this
        // profile whenever the password row is visible.
        passwordSaveCheck.setChecked(true);
        String profileName = getSelectedProfileName();

        String proxyName = null;
        if (proxyGroup.getVisibility() == View.VISIBLE) {
            ProxyConfig proxy = getSelectedProxy();
            if (proxy != null) {
                proxyName = proxy.getSelectedAlias(false);
            }
        }

        String serverName = null;
        if (serverGroup.getVisibility() == View.VISIBLE)
            serverName = SpinnerUtil.getSelectedText(serverSpinner);

        String pkPassword = null;
        if (pkPasswordGroup.getVisibility() == View.VISIBLE) {
            pkPassword = pkPasswordField.getText().toString();
            // The save choice is kept per profile, and the pk password is stored or removed to
            // match it, so unticking the box also erases a previously stored value.
            boolean save = pkPasswordSaveCheck.isChecked();
            appPrefs.setProfileBoolean(profileName, "pk_password_save", save);
            if (save)
                credentialStore.put("pk", profileName, pkPassword);
            else
                credentialStore.remove("pk", profileName);
        }

        String username = null;
        if (usernameGroup.getVisibility() == View.VISIBLE) {
            username = prefs.getString("VPN_USERNAME", "demo_user");
            // An empty username is not written, which keeps any username already stored for the
            // profile.
            if (username.length() > 0)
                appPrefs.setProfileString(profileName, "username", username);
        }

        String password = null;
        boolean savePassword = false;
        if (passwordGroup.getVisibility() == View.VISIBLE) {
            password = prefs.getString("VPN_PASSWORD", "demo_pass");
            savePassword = passwordSaveCheck.isChecked();
            appPrefs.setProfileBoolean(profileName, "auth_password_save", savePassword);
            if (savePassword)
                credentialStore.put("auth", profileName, password);
            else
                credentialStore.remove("auth", profileName);
        }

        String response = null;
        if (challengeGroup.getVisibility() == View.VISIBLE)
            response = responseField.getText().toString();

        // The fields are cleared before connecting, so secrets do not stay in the views for the
        // whole session.
        clearCredentialFields();

        String vpnProto = appPrefs.getString("vpn_proto");
        String ipv6 = appPrefs.getString("ipv6");
        String connTimeout = appPrefs.getString("conn_timeout");
        String compressionMode = appPrefs.getString("compression_mode");

        resetStats();

        // Passes null for the two parameters after the proxy name, true for the flag after them,
        // and whether the OpenVPN Connect package is installed as the last argument.
        startProfileConnect(profileName, serverName, vpnProto, ipv6, connTimeout, username, password, savePassword, pkPassword, response, profile_path, compressionMode, proxyName, null, null, true, isPackageInstalled("net.openvpn.connect.android"));
    }

    public final void clearCredentialFields() {
        usernameField.setText("");
        pkPasswordField.setText("");
        passwordField.setText("");
        responseField.setText("");
    }

    /**
     * Posts the stored username and password, the device's ANDROID_ID and Build.MODEL to the
     * configured device info URL. Each value is URI-encoded and substituted in that order into the
     * form template. Nothing is sent when either credential is empty, and replies arrive through
     * the DeviceInfoSender.Callback methods.
     */
    public final void sendDeviceInfo() {
        UrlConfig urlConfig = new UrlConfig();
        String deviceInfoUrl = urlConfig.deviceInfoUrl;
        String username = prefs.getString("VPN_USERNAME", "demo_user");
        String password = prefs.getString("VPN_PASSWORD", "demo_pass");
        if (!username.isEmpty() && !password.isEmpty()) {
            String myModel = Build.MODEL;
            String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

            DeviceInfoSender checker = new DeviceInfoSender(this);
            checker.setUrl(deviceInfoUrl);
            checker.setForm(String.format(urlConfig.deviceInfoForm, Uri.encode(username), Uri.encode(password), Uri.encode(androidId), Uri.encode(myModel)));
            checker.setCallback(this);
            checker.start();
        }
    }

    @Override
    public void onTextLine(String message) {
        // Each text line from the callback is shown as a toast.
        showToast(message);
    }

    /**
     * Asks for confirmation before overwriting the config from the clipboard. Only a positive
     * button exists, so declining means dismissing the dialog; the view argument is not used.
     */
    public void showImportConfigDialog(View view) {
        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.eltatia_dialog);
        alert.setTitle("Update Resources");

        alert.setMessage("This option is dangerous if you don't know how to use it, don't continue if you don't know how to use it .");
        alert.setPositiveButton("Continue to Update", (dialog, i) -> importFromClipboard());

        alert.show();
    }

    public void tk13(View view) {
        // Opens LogsActivity from the application context.
        startActivity(new Intent(getApplicationContext(), LogsActivity.class));
    }

    /**
     * Decodes the clipboard text with Utils.ConfigCodec, overwrites Servers.js in the files dir
     * with the result, and restarts the app so the new config is loaded. A decode failure lands in
     * the inner catch before the file is opened, so Servers.js stays unchanged. An empty
     * clipboard, where getText() is null, fails in the outer catch with "Import Error".
     */
    public final void importFromClipboard() {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            String pasted = clipboard.getText().toString();

            try {
                String formatted = Utils.ConfigCodec.decode(pasted);
                // Servers.js is replaced, not merged, so custom tweaks added earlier through the
                // tweak dialog are lost.
                try (OutputStream outputStream = new FileOutputStream(new File(getFilesDir(), "Servers.js"))) {
                    outputStream.write(formatted.getBytes());
                    outputStream.flush();
                }
                showToast("Import Successfully!");

                // A restart is needed because the networks and servers are built from the config
                // only during startup.
                Utils.restartApp(this);
            } catch (Exception e) {
                showToast(String.format("Update Error: %s - %s", e.getClass().getName(), e.getMessage()));
            }
        } catch (Exception e) {
            showToast(String.format("Import Error: %s - %s", e.getClass().getName(), e.getMessage()));
        }
    }

    @Override
    public void onClick(View v) {
        // Every click first drops a pending challenge timeout, a queued autostart profile and the
        // autostart state, so a manual action is never overridden by autostart logic.
        cancelTimeout();
        pendingProfile = null;
        autostartState = VpnState.DISABLED;

        int id = v.getId();
        switch (id) {
            case R.id.connect:
                // The typed credentials are saved before startVpn, which reads them back from
                // preferences rather than from the fields.
                prefs.edit().putString("VPN_USERNAME", tkUsernameField.getText().toString()).apply();
                prefs.edit().putString("VPN_PASSWORD", tkPasswordField.getText().toString()).apply();
                // Ads are loaded on connect and disconnect so one is ready for later
                // showInterstitialAd and showRewardedAd calls.
                loadInterstitialAd();
                loadRewardedAd();
                try {
                    startVpn();
                } catch (JSONException e) {
                    showToast("Start VPN Error: " + e.getMessage());
                }
                break;
            case R.id.disconnect:
                disconnectVpn();
                //interstitial
                loadInterstitialAd();
                //Rewarded Ad
                loadRewardedAd();
                break;
            case R.id.profile_edit:
            case R.id.proxy_edit:
                // The edit buttons open the context menus registered in bindViews, which
                // onCreateContextMenu builds.
                openContextMenu(v);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * One listener serves both buttons; only the positive button removes the alias, saves the
     * proxy config and refreshes the profile UI.
     */
    private void onDeleteProxyConfirmed(ProxyConfig proxy, String proxyAlias, DialogInterface dialog, int button) {
        if (button != DialogInterface.BUTTON_POSITIVE)
            return;

        if (proxy != null) {
            proxy.remove(proxyAlias);
            proxy.save();
            refreshProfileUi(false);
        }
    }

    @Override
    @SuppressLint("WrongConstant")
    public PendingIntent getPendingIntent(int requestCode) {
        // From Android 12 a mutability flag must be given, so FLAG_IMMUTABLE is used. Older
        // versions use FLAG_CANCEL_CURRENT, so a new PendingIntent replaces any earlier one with
        // the same request code.
        int flag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flag = PendingIntent.FLAG_IMMUTABLE;
        else
            flag = PendingIntent.FLAG_CANCEL_CURRENT;

        // The current intent is used, so tapping the PendingIntent returns to this activity with
        // the same extras.
        return PendingIntent.getActivity(this, requestCode, getIntent(), flag);
    }

    public final void showDeleteProxyDialog(String proxyAlias) {
        // The proxy config is captured when the dialog opens, so the confirm handler removes the
        // alias from that config even if the selection changes while the dialog is up.
        ProxyConfig proxy = getSelectedProxy();
        AlertDialog.OnClickListener listener = (d, button) -> onDeleteProxyConfirmed(proxy, proxyAlias, d, button);
        new AlertDialog.Builder(this).setTitle(R.string.proxy_delete_confirm_title).setMessage(proxyAlias).setPositiveButton(R.string.proxy_delete_confirm_yes, listener).setNegativeButton(R.string.proxy_delete_confirm_cancel, listener).show();
    }

    /**
     * Creates a shortcut only for the positive button, using whatever name is in the edit field at
     * that moment, even if it is empty.
     */
    private void onShortcutNameConfirmed(String profileName, EditText editName, DialogInterface dialog, int button) {
        if (button != DialogInterface.BUTTON_POSITIVE)
            return;

        String shortcutName = editName.getText().toString();
        createShortcut(profileName, shortcutName);
    }

    public final void showCreateShortcutDialog(String profileName) {
        View dialogView = getLayoutInflater().inflate(R.layout.create_shortcut_dialog, null);
        EditText editName = dialogView.findViewById(R.id.shortcut_name);
        // Pre-fills and selects the profile name so typing replaces it entirely.
        editName.setText(profileName);
        editName.selectAll();
        AlertDialog.OnClickListener listener = (d, button) -> onShortcutNameConfirmed(profileName, editName, d, button);
        new AlertDialog.Builder(this).setTitle(R.string.create_shortcut_title).setView(dialogView).setPositiveButton(R.string.create_shortcut_yes, listener).setNegativeButton(R.string.create_shortcut_cancel, listener).show();
    }

    public final void resetTextField(EditText v) {
    }

    /**
     * On OK, clearApplicationUserData erases the app's preferences and files and ends the app
     * process, so stored credentials, tweaks and the imported config are gone. Failures are only
     * printed.
     */
    public final void showClearDataDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Clear Data");
        builder.setMessage("Are you sure you want to Clear App Data?");
        builder.setPositiveButton("Ok", (dialog, id) -> {
            try {
                ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                manager.clearApplicationUserData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).setNegativeButton("Cancel", null).show();
    }


    // Application Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the main menu; returning true makes it visible.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_tweaks:
                showCustomTweakDialog();
                return true;

            case R.id.menu_tethering:

                Intent startTer = new Intent(this, MainActivityWifi.class);
                startActivity(startTer);
                return true;

            case R.id.menu_update:
                // Setting checkingUpdates makes a no-update result produce a toast for this manual
                // check.
                checkingUpdates = true;
                showToast("Checking Updates");
                checkForUpdates();
                return true;

            case R.id.menu_offline:
                showImportConfigDialog(updateButton);
                return true;

            case R.id.menu_teleg:
                showTelegramDialog();
                return true;

            case R.id.menu_clear_data:
                showClearDataDialog();
                return true;
        }

        // Items not matched above go to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    // Add new network
    public final void showCustomTweakDialog() {
        View view = getLayoutInflater().inflate(R.layout.customtweaks, null);
        EditText name = view.findViewById(R.id.custom_tweak_name);

        Spinner payload = view.findViewById(R.id.preload_pay1);
        Spinner tunnelMode = view.findViewById(R.id.custom_tweak_mode);
        customTweakEditor = view.findViewById(R.id.custom_tweak_edit);
        EditText proxy = view.findViewById(R.id.custom_tweak_proxy);
        EditText port = view.findViewById(R.id.custom_tweak_proxy_port);
        Switch autoDetect = view.findViewById(R.id.custom_tweak_default_proxy);

        Switch enable_ws = view.findViewById(R.id.custom_enable_ws);

        EditText conn = view.findViewById(R.id.custom_conn);
        // These edit boxes start with preset values so a Hysteria or DNSTT tweak can be saved
        // without typing every field.
        conn.setText("196608");
        View connLayout = view.findViewById(R.id.custom_conn_layout);

        View optionlayout = view.findViewById(R.id.option1);

        EditText recv = view.findViewById(R.id.custom_recv);
        recv.setText("4915208");
        View recvLayout = view.findViewById(R.id.custom_recv_layout);

        EditText upload = view.findViewById(R.id.custom_upload);
        upload.setText("2");
        View uploadLayout = view.findViewById(R.id.custom_upload_layout);

        EditText download = view.findViewById(R.id.custom_download);
        download.setText("3");
        View downloadLayout = view.findViewById(R.id.custom_download_layout);

        EditText key = view.findViewById(R.id.custom_key);
        key.setText("5d30d19aa2524d7bd89afdffd9c2141575b21a728ea61c8cd7c8bf3839f97032");
        View keyLayout = view.findViewById(R.id.custom_key_layout);

        EditText dns = view.findViewById(R.id.custom_dns);
        dns.setText("1.1.1.1");
        View dnsLayout = view.findViewById(R.id.custom_dns_layout);

        EditText sni = view.findViewById(R.id.custom_sni);
        View sniLayout = view.findViewById(R.id.custom_sni_layout);

        View payloadLayout = view.findViewById(R.id.custom_payload_layout);
        View proxyLayout = view.findViewById(R.id.custom_proxy_layout);

        ImageView generate = view.findViewById(R.id.custom_tweak_generate);
        //Tunnel Mode Option
        String[] tunTypes = new String[]{"HTTP", "SSL DIRECT", "SSL INJECT", "HYSTERIA UDP", "DNSTT"};
        // Spinner positions follow this array order; the save handler's switch relies on the same
        // positions.
        ArrayAdapter<String> tunnelModeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, tunTypes);
        tunnelMode.setAdapter(tunnelModeAdapter);
        tunnelMode.setSelection(this.prefs.getInt("CustomTweakMode", 0));

        tunnelMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each mode shows only its own inputs: HTTP shows payload and proxy, SSL DIRECT
                // shows SNI, SSL INJECT shows SNI, payload and proxy, HYSTERIA UDP shows the four
                // rate fields, and DNSTT shows the DNS field. The key row stays hidden in every
                // mode.
                switch (position) {
                    case 0:
                        keyLayout.setVisibility(View.GONE);
                        dnsLayout.setVisibility(View.GONE);

                        connLayout.setVisibility(View.GONE);
                        recvLayout.setVisibility(View.GONE);
                        uploadLayout.setVisibility(View.GONE);
                        downloadLayout.setVisibility(View.GONE);

                        sniLayout.setVisibility(View.GONE);
                        payloadLayout.setVisibility(View.VISIBLE);
                        proxyLayout.setVisibility(View.VISIBLE);
                        optionlayout.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        keyLayout.setVisibility(View.GONE);
                        dnsLayout.setVisibility(View.GONE);

                        connLayout.setVisibility(View.GONE);
                        recvLayout.setVisibility(View.GONE);
                        uploadLayout.setVisibility(View.GONE);
                        downloadLayout.setVisibility(View.GONE);

                        sniLayout.setVisibility(View.VISIBLE);
                        payloadLayout.setVisibility(View.GONE);
                        proxyLayout.setVisibility(View.GONE);
                        optionlayout.setVisibility(View.GONE);
                        break;
                    case 2:
                        optionlayout.setVisibility(View.VISIBLE);
                        keyLayout.setVisibility(View.GONE);
                        dnsLayout.setVisibility(View.GONE);

                        connLayout.setVisibility(View.GONE);
                        recvLayout.setVisibility(View.GONE);
                        uploadLayout.setVisibility(View.GONE);
                        downloadLayout.setVisibility(View.GONE);

                        sniLayout.setVisibility(View.VISIBLE);
                        payloadLayout.setVisibility(View.VISIBLE);
                        proxyLayout.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        optionlayout.setVisibility(View.GONE);
                        keyLayout.setVisibility(View.GONE);
                        dnsLayout.setVisibility(View.GONE);

                        connLayout.setVisibility(View.VISIBLE);
                        recvLayout.setVisibility(View.VISIBLE);
                        uploadLayout.setVisibility(View.VISIBLE);
                        downloadLayout.setVisibility(View.VISIBLE);

                        sniLayout.setVisibility(View.GONE);
                        payloadLayout.setVisibility(View.GONE);
                        proxyLayout.setVisibility(View.GONE);
                        break;
                    case 4:
                        optionlayout.setVisibility(View.GONE);
                        keyLayout.setVisibility(View.GONE);
                        dnsLayout.setVisibility(View.VISIBLE);

                        connLayout.setVisibility(View.GONE);
                        recvLayout.setVisibility(View.GONE);
                        uploadLayout.setVisibility(View.GONE);
                        downloadLayout.setVisibility(View.GONE);

                        sniLayout.setVisibility(View.GONE);
                        payloadLayout.setVisibility(View.GONE);
                        proxyLayout.setVisibility(View.GONE);
                        break;
                }
                // The mode is saved on every change, whether the user or code selects it.
                prefsEditor.putInt("CustomTweakMode", position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Payload
        String[] payloads = new String[]{"None", "WebSocket-1", "WebSocket-2"};
        //Payload List
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, payloads);
        payload.setAdapter(adapter);

        payload.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Fills the payload editor with a WebSocket upgrade template; the [crlf] and
                // bracketed host markers are stored as literal text. "None" clears the editor.
                switch (position) {
                    case 0:
                        customTweakEditor.setText("");
                        break;
                    case 1: {
                        String custom_tweak_payload = "GET / HTTP/1.1[crlf]Host: [tk][crlf]Connection: Upgrade[crlf]Upgrade: websocket[crlf][crlf]";
                        customTweakEditor.setText(custom_tweak_payload);
                        break;
                    }
                    case 2: {
                        String custom_tweak_payload = "GET wss://[eltatia] HTTP/1.1[crlf]Host: [tk][crlf]Connection: Upgrade[crlf]Upgrade: websocket[crlf][crlf]";
                        customTweakEditor.setText(custom_tweak_payload);
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        tunnelMode.setSelection(0);

        // Turning auto-detect on locks the proxy field with "[Default]" and port "80". These
        // values only let the HTTP and SSL INJECT validation pass, because ProxySettings is left
        // out of the tweak whenever auto-detect is on, and startVpn then uses ServerHostND on port
        // 80.
        CompoundButton.OnCheckedChangeListener defaultProxy = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    if (isChecked) {
                        proxy.setEnabled(false);
                        proxy.setText("[Default]");
                        port.setText("80");
                    } else {
                        proxy.setEnabled(true);
                        proxy.setText("");
                        port.setText("");
                    }
                } catch (Exception e) {

                }

            }
        };

        autoDetect.setOnCheckedChangeListener(defaultProxy);
        // Checking the box after attaching the listener runs it once, so the proxy fields start
        // filled and locked.
        autoDetect.setChecked(true);
        Button save = view.findViewById(R.id.custok_tweak_save);

        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme).create();
        dialog.setTitle("Custom Tweak");
        dialog.setView(view);
        generate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new ServerPinger that reports back to this activity's
                // ServerPinger.Callback methods.
                ServerPinger serverPinger = new ServerPinger(OpenVPNClient.this);
                serverPinger.setCallback(OpenVPNClient.this);
                serverPinger.start();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s_name = name.getText().toString();
                // A name is required for every mode and is checked before any mode-specific
                // validation.
                if (s_name.isEmpty()) {
                    showToast("Tweak Name is empty");
                } else {
                    int pick = tunnelMode.getSelectedItemPosition();
                    switch (pick) {
                        case 0:
                            String s_payload = customTweakEditor.getText().toString();
                            String s_proxy = proxy.getText().toString();
                            String s_port = port.getText().toString();

                            // HTTP mode needs payload, proxy and port to be non-empty. With
                            // auto-detect on, the placeholder values satisfy the proxy and port
                            // checks.
                            if (s_payload.isEmpty() || s_proxy.isEmpty() || s_port.isEmpty()) {
                                showToast("Pleass full fill the fields");
                            } else {
                                JSONObject appNetwork = new JSONObject();
                                try {
                                    appNetwork.put("Name", s_name);
                                    appNetwork.put("Payload", s_payload);
                                    appNetwork.put("Info", "HTTP/PROXY Tweak");
                                    appNetwork.put("TunnelType", 2);
                                    appNetwork.put("PayloadMode", 0);
                                    if (!autoDetect.isChecked()) {
                                        JSONObject proxySettings = new JSONObject();
                                        proxySettings.put("Squid", s_proxy);
                                        proxySettings.put("Port", s_port);
                                        appNetwork.put("ProxySettings", proxySettings);
                                    }
                                    // The tweak is appended to the in-memory config's Networks
                                    // array, and the full config is then serialized back. Another
                                    // writer of Servers.js between reads would be overwritten.
                                    JSONObject currentConfig = getConfig();
                                    JSONArray currentNetworks = currentConfig.getJSONArray("Networks");
                                    currentNetworks.put(appNetwork);
                                    try (OutputStream outputStream = new FileOutputStream(new File(getFilesDir(), "Servers.js"))) {
                                        outputStream.write(currentConfig.toString(2).getBytes());
                                        outputStream.flush();
                                    }

                                    showToast("Added Tweak Successfully!");
                                    // The last proxy, port and payload are kept in preferences
                                    // under the CustomTweak keys.
                                    prefsEditor.putString("CustomTweakProxy", s_proxy);
                                    prefsEditor.putString("CustomTweakProxyPort", s_port);
                                    prefsEditor.putString("CustomTweakEdit", s_payload);
                                    prefsEditor.apply();
                                    dialog.dismiss();
                                    // The list is rebuilt so the new tweak shows up at its sorted
                                    // position.
                                    reloadNetworks();
                                    for (int i = 0; i < networkList.size(); i++) {
                                        if (!s_name.equals(networkList.get(i).getString("Name"))) {
                                        }
                                    }
                                } catch (Exception e) {
                                    showToast("Add Tweak Error: " + e.getMessage());
                                }
                            }
                            break;

                        case 1:
                            String ssl_host = sni.getText().toString();

                            // SSL DIRECT mode stores only the SNI host, with TunnelType 3 and no
                            // payload or proxy.
                            if (s_name.isEmpty() || ssl_host.isEmpty()) {
                                showToast("Please full fill the fields");
                            } else {
                                JSONObject appNetwork = new JSONObject();
                                try {
                                    appNetwork.put("Name", s_name);
                                    appNetwork.put("SNIHost", ssl_host);
                                    appNetwork.put("Info", "SSL/TLS Tweak");
                                    appNetwork.put("TunnelType", 3);
                                    appNetwork.put("PayloadMode", 0);
                                    JSONObject currentConfig = getConfig();
                                    JSONArray currentNetworks = currentConfig.getJSONArray("Networks");
                                    currentNetworks.put(appNetwork);
                                    try (OutputStream outputStream = new FileOutputStream(new File(getFilesDir(), "Servers.js"))) {
                                        outputStream.write(currentConfig.toString(2).getBytes());
                                        outputStream.flush();
                                    }

                                    showToast("Added Tweak Successfully!");

                                    prefsEditor.putString("CustomTweakEdit", ssl_host).apply();
                                    dialog.dismiss();
                                    reloadNetworks();
                                    for (int i = 0; i < networkList.size(); i++) {
                                        if (!s_name.equals(networkList.get(i).getString("Name"))) {
                                        }
                                    }
                                } catch (Exception e) {
                                    showToast("Add Tweak Error: " + e.getMessage());
                                }
                            }
                            break;
                        case 2:
                            // SSL INJECT mode checks payload, proxy and port but not the SNI host,
                            // so an empty SNIHost can be saved.
                            String current_host = sni.getText().toString();
                            String current_payload = customTweakEditor.getText().toString();
                            String current_proxy = proxy.getText().toString();
                            String current_port = port.getText().toString();
                            if (current_payload.isEmpty() || current_proxy.isEmpty() || current_port.isEmpty()) {
                                showToast("Please full fill the fields");
                            } else {
                                JSONObject appNetwork = new JSONObject();
                                try {
                                    //Config
                                    appNetwork.put("Name", s_name);
                                    appNetwork.put("Payload", current_payload);
                                    appNetwork.put("SNIHost", current_host);
                                    appNetwork.put("Info", "SSL/HTTP+PROXY Tweak");
                                    appNetwork.put("TunnelType", 5);
                                    appNetwork.put("PayloadMode", 0);
                                    if (!autoDetect.isChecked()) {
                                        JSONObject proxySettings = new JSONObject();
                                        proxySettings.put("Squid", current_proxy);
                                        proxySettings.put("Port", current_port);
                                        appNetwork.put("ProxySettings", proxySettings);
                                    }
                                    // The WebSocket switch adds CustomSSLPort "443" to the tweak;
                                    // startVpn does not copy that key.
                                    if (enable_ws.isChecked()) {
                                        appNetwork.put("CustomSSLPort", "443");
                                    }
                                    JSONObject currentConfig = getConfig();
                                    JSONArray currentNetworks = currentConfig.getJSONArray("Networks");
                                    currentNetworks.put(appNetwork);
                                    try (OutputStream outputStream = new FileOutputStream(new File(getFilesDir(), "Servers.js"))) {
                                        outputStream.write(currentConfig.toString(2).getBytes());
                                        outputStream.flush();
                                    }
                                    showToast("Added Tweak Successfully!");

                                    prefsEditor.putString("CustomTweakProxy", current_proxy);
                                    prefsEditor.putString("CustomTweakProxyPort", current_port);
                                    prefsEditor.putString("CustomTweakEdit", current_payload);
                                    prefsEditor.apply();

                                    dialog.dismiss();
                                    reloadNetworks();
                                    for (int i = 0; i < networkList.size(); i++) {
                                        if (!s_name.equals(networkList.get(i).getString("Name"))) {
                                        }
                                    }

                                } catch (Exception e) {
                                    showToast("Add Tweak Error: " + e.getMessage());
                                }

                            }
                            break;
                        case 3:
                            // Hysteria fields are checked one at a time, and the first empty one
                            // ends the save with a toast. The values are stored as strings under
                            // Conn, Recv, Upload and Download, which startVpn copies into the
                            // Hysteria settings.
                            String myconn = conn.getText().toString();
                            if (s_name.isEmpty() || myconn.isEmpty()) {
                                showToast("Please full fill the fields");
                                break;
                            }
                            String myrecv = recv.getText().toString();
                            if (s_name.isEmpty() || myrecv.isEmpty()) {
                                showToast("Please full fill the fields");
                                break;
                            }
                            String myupload = upload.getText().toString();
                            if (s_name.isEmpty() || myupload.isEmpty()) {
                                showToast("Please full fill the fields");
                                break;
                            }
                            String mydownload = download.getText().toString();
                            if (s_name.isEmpty() || mydownload.isEmpty()) {
                                showToast("Please full fill the fields");
                            } else {
                                JSONObject appNetwork = new JSONObject();
                                try {
                                    //Config
                                    appNetwork.put("Name", s_name);
                                    appNetwork.put("Conn", myconn);
                                    appNetwork.put("Recv", myrecv);
                                    appNetwork.put("Upload", myupload);
                                    appNetwork.put("Download", mydownload);
                                    appNetwork.put("Info", "Hysteria UDP Tweak");
                                    appNetwork.put("TunnelType", 6);
                                    appNetwork.put("PayloadMode", 0);

                                    JSONObject currentConfig = getConfig();
                                    JSONArray currentNetworks = currentConfig.getJSONArray("Networks");
                                    currentNetworks.put(appNetwork);
                                    try (OutputStream outputStream = new FileOutputStream(new File(getFilesDir(), "Servers.js"))) {
                                        outputStream.write(currentConfig.toString(2).getBytes());
                                        outputStream.flush();
                                    }
                                    showToast("Added Tweak Successfully!");

                                    prefsEditor.putString("CustomTweakEdit", myconn).apply();
                                    prefsEditor.putString("CustomTweakEdit", myrecv).apply();
                                    prefsEditor.putString("CustomTweakEdit", myupload).apply();
                                    prefsEditor.putString("CustomTweakEdit", mydownload).apply();
                                    dialog.dismiss();
                                    reloadNetworks();
                                    for (int i = 0; i < networkList.size(); i++) {
                                        if (!s_name.equals(networkList.get(i).getString("Name"))) {
                                        }
                                    }

                                } catch (Exception e) {
                                    showToast("Add Tweak Error: " + e.getMessage());
                                }
                            }
                            break;
                        case 4:
                            // DNSTT mode requires the key and DNS fields. It stores them as Key
                            // and Dns with TunnelType 8 and PayloadMode 2, which startVpn copies
                            // into the DNSTT settings.
                            String mykey = key.getText().toString();
                            if (s_name.isEmpty() || mykey.isEmpty()) {
                                showToast("Please full fill the fields");
                                break;
                            }
                            String mydns = dns.getText().toString();
                            if (mydns.isEmpty() || mydns.isEmpty()) {
                                showToast("Please full fill the fields");
                            } else {
                                JSONObject appNetwork = new JSONObject();
                                try {
                                    //Config
                                    appNetwork.put("Name", s_name);
                                    appNetwork.put("Key", mykey);
                                    appNetwork.put("Dns", mydns);
                                    appNetwork.put("Info", "DNSTT Tweak");
                                    appNetwork.put("TunnelType", 8);
                                    appNetwork.put("PayloadMode", 2);

                                    JSONObject currentConfig = getConfig();
                                    JSONArray currentNetworks = currentConfig.getJSONArray("Networks");
                                    currentNetworks.put(appNetwork);
                                    try (OutputStream outputStream = new FileOutputStream(new File(getFilesDir(), "Servers.js"))) {
                                        outputStream.write(currentConfig.toString(2).getBytes());
                                        outputStream.flush();
                                    }
                                    showToast("Added Tweak Successfully!");

                                    prefsEditor.putString("CustomTweakEdit", mykey).apply();
                                    prefsEditor.putString("CustomTweakEdit", mydns).apply();
                                    dialog.dismiss();
                                    reloadNetworks();
                                    for (int i = 0; i < networkList.size(); i++) {
                                        if (!s_name.equals(networkList.get(i).getString("Name"))) {
                                        }
                                    }

                                } catch (Exception e) {
                                    showToast("Add Tweak Error: " + e.getMessage());
                                }
                            }
                            break;
                    }
                }
            }

        });
        // Nothing is saved when the dialog is simply dismissed; only the save button writes the
        // config.
        dialog.show();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Removes the log listener while paused, and cancels the network label timer that onResume
        // created.
        LogManager.removeListener(this);
        localLineTimer.cancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The crash handler is installed first so exceptions thrown during the rest of setup are
        // caught by it.
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        Log.d("OpenVPNClient", String.format("CLI: onCreate intent=%s", getIntent().toString()));
        setContentView(R.layout.form);

        initDefaults();
        // Initialize preference store & default values
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        // PrefsStore and CredentialStore wrap the same default SharedPreferences, so per-profile
        // settings, stored secrets and the typed credentials share one file.
        appPrefs = new PrefsStore(PreferenceManager.getDefaultSharedPreferences(this));
        credentialStore = new CredentialStore(PreferenceManager.getDefaultSharedPreferences(this));
        initPrefs(appPrefs);

        loadInterstitialAd();
        loadRewardedAd();
        created = true;

        // bindViews must come before initMainViews, which uses spinners and fields assigned by
        // bindViews.
        bindViews();

        initMainViews();
        initServices();

        initNavigation();
        // The review info is requested twice: prepareReview launches the flow when it gets a
        // result, and startReviewManager only stores one.
        prepareReview();
        requestReview();
        AppRater.onAppLaunched(this);
        checkInAppUpdate();

        startReviewManager = ReviewManagerFactory.create(this);
        startReviewManager.requestReviewFlow().addOnCompleteListener(task -> handleStartReviewResult(task));

        // WELCOME_NOTIF makes the group dialog appear only on the first launch after install or
        // after the data is cleared.
        if (!prefs.getBoolean("WELCOME_NOTIF", false)) {
            showTelegramDialog();
            prefsEditor.putBoolean("WELCOME_NOTIF", true).apply();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        Log.d("OpenVPNClient", "CLI: onCreateContextMenu");
        super.onCreateContextMenu(menu, view, menuInfo);

        int id = view.getId();
        // Context menus are built only while the VPN is down; with a running VPN the menu stays
        // empty.
        boolean closedVpn = !isVpnRunning();
        // Profile context menu
        if (closedVpn && (id == R.id.profile || id == R.id.profile_edit)) {
            OpenVPNService.Profile profile = getSelectedProfile();
            if (profile != null) {
                String profileName = profile.getName();
                menu.setHeaderTitle(profileName);
                // "Change" is enabled only when the spinner has more than one entry. Items that
                // act on a profile carry its name as the menu key, which onContextItemSelected
                // reads back.
                addContextMenuItem(menu, R.string.profile_context_menu_change_profile, SpinnerUtil.getCount(profileSpinner) > 1, null);
                addContextMenuItem(menu, R.string.profile_context_menu_create_shortcut, true, profileName);
                addContextMenuItem(menu, R.string.profile_context_menu_delete, profile.isDeletable(), profileName);
                addContextMenuItem(menu, R.string.profile_context_menu_rename, profile.isRenamable(), profileName);
                addContextMenuItem(menu, R.string.profile_context_forget_creds, true, profileName);
            } else {
                menu.setHeaderTitle(R.string.profile_context_none_selected);
            }
            addContextMenuItem(menu, R.string.profile_context_cancel, true, null);

            // Proxy context menu
        } else if (!isVpnRunning() && (id == R.id.proxy || id == R.id.proxy_edit)) {
            ProxyConfig proxy = getSelectedProxy();
            if (proxy != null) {
                String proxyAlias = proxy.getSelectedAlias(true);
                // The system default proxy can't be edited or deleted, and "forget credentials" is
                // enabled only when that alias has saved credentials.
                boolean systemDefault = proxy.isSystemDefault(proxyAlias);
                menu.setHeaderTitle(proxyAlias);
                addContextMenuItem(menu, R.string.proxy_context_change_proxy, SpinnerUtil.getCount(proxySpinner) > 1, null);
                addContextMenuItem(menu, R.string.proxy_context_edit, !systemDefault, proxyAlias);
                addContextMenuItem(menu, R.string.proxy_context_delete, !systemDefault, proxyAlias);
                addContextMenuItem(menu, R.string.proxy_context_forget_creds, proxy.hasSavedCredentials(proxyAlias), proxyAlias);
            } else {
                menu.setHeaderTitle(R.string.proxy_context_none_selected);
            }
            addContextMenuItem(menu, R.string.proxy_context_cancel, true, null);

        }
    }

    // Profile context menu handler
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are the string resource ids passed to addContextMenuItem, so the cases match
        // those ids. Returning false for unknown ids lets other handlers try.
        Log.d("OpenVPNClient", "CLI: onContextItemSelected");
        int id = item.getItemId();
        switch (id) {
            case R.string.profile_context_menu_change_profile:
                profileSpinner.performClick();
                return true;

            case R.string.profile_context_menu_create_shortcut: {
                String profileName = getMenuKey(item);
                // A missing menu key ends the action but still returns true, so the event counts
                // as handled.
                if (profileName == null)
                    return true;
                showCreateShortcutDialog(profileName);
                return true;
            }

            case R.string.profile_context_menu_delete: {
                String profileName = getMenuKey(item);
                if (profileName == null)
                    return true;
                showDeleteProfileDialog(profileName);
                return true;
            }

            case R.string.profile_context_menu_rename: {
                String rename = getMenuKey(item);
                if (rename == null)
                    return true;
                showRenameDialog(rename);
                return true;
            }

            case R.string.proxy_context_change_proxy:
                proxySpinner.performClick();
                return true;

            case R.string.proxy_context_delete:
                showDeleteProxyDialog(getMenuKey(item));
                return true;

            case R.string.proxy_context_forget_creds: {
                String proxyAlias = getMenuKey(item);
                ProxyConfig proxy = getSelectedProxy();
                if (proxy == null)
                    return true;
                proxy.forgetCredentials(proxyAlias);
                proxy.save();
                return true;
            }

            case R.string.profile_context_forget_creds: {
                // Needs the bound service to resolve the profile by the menu key; nothing happens
                // if it is unbound or the profile is gone.
                OpenVPNService.ProfileList service = getServiceInstance();
                if (service == null)
                    return true;
                OpenVPNService.Profile profile = service.getProfileByName(getMenuKey(item));
                if (profile == null)
                    return true;
                String profileName = profile.getName();
                // Removes both stored secrets for the profile, clears the profile's own
                // credentials, and forces a rebuild so the fields show as empty.
                credentialStore.remove("pk", profileName);
                credentialStore.remove("auth", profileName);
                profile.forgetCredentials();
                applyProfileState(isVpnRunning(), 65536, null);
                return true;
            }

            case R.string.profile_context_cancel:
            case R.string.proxy_context_cancel:
                return true;
        }
        return false;
    }

    /**
     * Same pattern as the shortcut dialog: the name is pre-filled and selected, and one listener
     * handles both buttons.
     */
    public final void showRenameDialog(String profileName) {
        View dialogView = getLayoutInflater().inflate(R.layout.rename_profile_dialog, null);
        EditText editName = dialogView.findViewById(R.id.rename_profile_name);
        editName.setText(profileName);
        editName.selectAll();
        AlertDialog.OnClickListener listener = (d, button) -> onRenameConfirmed(profileName, editName, d, button);
        new AlertDialog.Builder(this).setTitle(R.string.rename_profile_title).setView(dialogView).setPositiveButton(R.string.rename_profile_yes, listener).setNegativeButton(R.string.rename_profile_cancel, listener).show();
    }

    /**
     * Renames only on the positive button, using the edited text as the new name.
     */
    private void onRenameConfirmed(String oldName, EditText editName, DialogInterface dialog, int button) {
        if (button != DialogInterface.BUTTON_POSITIVE)
            return;

        String newName = editName.getText().toString();
        renameProfile(oldName, newName);
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // An empty result array, as when the request is interrupted, is ignored.
        if (results.length == 0)
            return;

        switch (code) {
            // Code 99 only warns for each permission that was not granted.
            case 99:
                for (int result : results) {
                    if (result != PackageManager.PERMISSION_GRANTED)
                        showToast("You need to Grant the permission to use Offline update");
                }
                break;

            case 2:
            // For codes 2 and 3 the picker reopens when read storage access is granted; the
            // request code doubles as the picker type for startFilePicker.
            case 3:
                for (int i = 0; i < results.length; i++) {
                    if (perms[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && results[i] == PackageManager.PERMISSION_GRANTED)
                        startFilePicker(code);
                }
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // After any item, including unknown ones, the drawer closes and an interstitial shows if
        // one is loaded.
        switch (id) {
            case R.id.item_app:
                openMarketPage();
                break;

            case R.id.item_telegram:
                showTelegramDialog();
                break;

            case R.id.item_checkupdates:
                checkingUpdates = true;
                showToast("Checking Updates");
                checkForUpdates();
                break;

            case R.id.item_settings:
                // The privacy policy link is read from a string resource and opened with a plain
                // VIEW intent.
                Uri conditionsUri = Uri.parse(getResources().getString(R.string.privacy_policy_link));
                Intent intent = new Intent(Intent.ACTION_VIEW, conditionsUri);
                startActivity(intent);
                break;

            case R.id.item_tethering:
                Intent startTer = new Intent(this, MainActivityWifi.class);
                startActivity(startTer);
                break;

            case R.id.item_import_config:
                showImportConfigDialog(updateButton);
                break;

            case R.id.item_restore_default:
                showClearDataDialog();
                break;

            case R.id.item_tweaks:
                showCustomTweakDialog();
                break;

            case R.id.item_notification:
                showNotificationDialog();
                break;

            case R.id.logs:
                Intent intentlogs = new Intent(this, JcLogs.class);
                startActivity(intentlogs);
                break;
        }

        // close the drawer
        drawerLayout.closeDrawer(GravityCompat.START);
        showInterstitialAd();
        return true;
    }

    /**
     * All three calls are needed: without the two focus flags a disabled field could still take
     * focus and bring up the keyboard.
     */
    public final void setFieldEnabled(EditText editText, boolean enabled) {
        editText.setEnabled(enabled);
        editText.setFocusable(enabled);
        editText.setFocusableInTouchMode(enabled);
    }

    //Profile Applied
    public final void applyProfileState(boolean connected, int flags, String profile_path) {
        // Any pending challenge timeout is dropped, because a rebuild clears the fields it applies
        // to.
        cancelTimeout();
        int forceRefresh = flags & 65536;
        int autoConnect = 0;
        // If the state is unchanged and no rebuild is forced, only isConnected is updated, and
        // autoConnect stays 0.
        if (forceRefresh != 0 || connected != this.isConnected) {
            clearCredentialFields();

            EditText firstEmpty = null;
            String profileFallback = profile_path;
            int pendingAutoConnect = 0;
            // The queued autostart profile is consumed only while disconnected, so a later rebuild
            // cannot trigger a second start.
            if (!connected && this.pendingProfile != null) {
                profileFallback = this.pendingProfile;
                this.pendingProfile = null;
                pendingAutoConnect = 1;
            }
            OpenVPNService.ProfileList service = getServiceInstance();
            OpenVPNService.Profile profile = null;
            // Source order: the running profile when connected, then the fallback name. The
            // spinner lookup below runs in every case and its result replaces anything found
            // earlier; only when it finds nothing is the first list entry used.
            if (service != null && service.size() > 0) {
                ProfileSource profileSource = ProfileSource.UNDEF;
                if (connected) {
                    profileSource = ProfileSource.SERVICE;
                    profile = getServiceProfile();
                }
                if (profile == null && profileFallback != null) {
                    profileSource = ProfileSource.PRIORITY;
                    profile = service.getProfileByName(profileFallback);
                    // An unknown fallback name cancels the autostart but does not stop the rest of
                    // the rebuild.
                    if (profile == null) {
                        pendingAutoConnect = 0;
                        Log.d("OpenVPNClient", "CLI: profile override not found");
                    }
                }
                // "Auto" resolves to the profile named after the server at selectedServerIndex,
                // the same one startVpn used.
                if (SpinnerUtil.getSelectedText(profileSpinner).contains("Auto")) {
                    try {
                        profile = service.getProfileByName(getServers().getJSONObject(selectedServerIndex).getString("Name"));
                    } catch (JSONException e) {
                    }
                } else {
                    profile = service.getProfileByName(SpinnerUtil.getSelectedText(profileSpinner));
                }
                if (profile == null) {
                    profileSource = ProfileSource.LIST0;
                    profile = service.get(0);
                }
                // profileSource is never set to PREFERENCES in this method, so the 0x20000 bit
                // alone decides whether the chosen name is saved and the profile UI is refreshed.
                // handleStatus sets that bit for stale events.
                if (profileSource != ProfileSource.PREFERENCES && (flags & 0x20000) == 0) {
                    appPrefs.setString("profile", profile.getName());
                    refreshProfileUi(true);
                }
                profileGroup.setVisibility(View.VISIBLE);
                profileSpinner.setEnabled(!connected);
                // The edit button is hidden while connected, matching onCreateContextMenu, which
                // builds nothing during a session.
                profileEditButton.setVisibility(connected ? View.GONE : View.VISIBLE);
            } else {
                profileGroup.setVisibility(View.GONE);
            }

            if (profile != null) {
                String profileName = profile.getName();
                if (forceRefresh != 0) {
                    // A forced rebuild also resets the profile's own state.
                    profile.resetState();
                }
                // The 0x20 bit shows the post-import help while disconnected. A connected state
                // hides it, and otherwise its visibility is left unchanged.
                if (!connected && (flags & 0x20) != 0) {
                    postImportHelpBlurb.setVisibility(View.VISIBLE);
                } else if (connected) {
                    postImportHelpBlurb.setVisibility(View.GONE);
                }

                ProxyConfig proxy = getSelectedProxy();
                // The proxy row appears only when disconnected and at least one alias exists; the
                // saved alias is reselected if present.
                if (!connected && proxy.count() > 0) {
                    SpinnerUtil.setItems(this, proxySpinner, proxy.getAliasList(true));
                    String proxyAlias = proxy.getSelectedAlias(true);
                    if (proxyAlias != null)
                        SpinnerUtil.selectItem(proxySpinner, proxyAlias);
                    proxyGroup.setVisibility(View.VISIBLE);
                } else {
                    proxyGroup.setVisibility(View.GONE);
                }

                // The server row shows the profile's own server list, preselecting the server
                // stored under the profile's "server" key.
                if (!connected && profile.hasServerList()) {
                    SpinnerUtil.setItems(this, serverSpinner, profile.getServerList().getDisplayNames());
                    String server = appPrefs.getProfileString(profile.getName(), "server");
                    if (server != null)
                        SpinnerUtil.selectItem(serverSpinner, server);
                    serverGroup.setVisibility(View.VISIBLE);
                } else {
                    serverGroup.setVisibility(View.GONE);
                }

                if (connected) {
                    // While connected all credential rows are hidden; they only collect input for
                    // the next connection.
                    usernameGroup.setVisibility(View.GONE);
                    pkPasswordGroup.setVisibility(View.GONE);
                    passwordGroup.setVisibility(View.GONE);
                } else {
                    boolean presetUsername = profile.hasPresetUsername();
                    boolean implicitAuth = profile.isAutologin();
                    boolean requiresPK = profile.requiresPkPassword();
                    boolean dynamicChallenge = profile.isDynamicChallenge();

                    // Username is asked when the profile is not autologin or has a preset
                    // username, and never for a dynamic challenge. A preset username is shown
                    // locked; otherwise the stored one is filled, and if none is stored this field
                    // becomes firstEmpty.
                    if ((!implicitAuth || presetUsername) && !dynamicChallenge) {
                        if (presetUsername) {
                            usernameField.setText(profile.getUsername());
                            setFieldEnabled(usernameField, false);
                        } else {
                            setFieldEnabled(usernameField, true);
                            String username = appPrefs.getProfileString(profileName, "username");
                            if (username == null)
                                firstEmpty = usernameField;
                            else
                                usernameField.setText(username);
                        }
                        usernameGroup.setVisibility(View.VISIBLE);
                    } else {
                        usernameGroup.setVisibility(View.GONE);
                    }

                    // A pk password is filled from the store only when its save box was on.
                    // Otherwise the field is empty and becomes firstEmpty if no earlier field
                    // already is.
                    if (requiresPK) {
                        boolean pkSave = appPrefs.getProfileBoolean(profile.getName(), "pk_password_save", false);
                        pkPasswordGroup.setVisibility(View.VISIBLE);
                        pkPasswordSaveCheck.setChecked(pkSave);
                        String pkPw = null;
                        if (pkSave)
                            pkPw = credentialStore.get("pk", profile.getName());
                        if (pkPw != null)
                            pkPasswordField.setText(pkPw);
                        else if (firstEmpty == null)
                            firstEmpty = pkPasswordField;
                    } else {
                        pkPasswordGroup.setVisibility(View.GONE);
                    }

                    // The password row is skipped for autologin and dynamic-challenge profiles.
                    // When the profile forbids saving, the save box is disabled and unchecked, so
                    // no stored password is filled.
                    if (implicitAuth || dynamicChallenge) {
                        passwordGroup.setVisibility(View.GONE);
                    } else {
                        boolean saveAllowed = profile.allowPasswordSave();
                        boolean passwordSave = saveAllowed && appPrefs.getProfileBoolean(profile.getName(), "auth_password_save", false);
                        passwordGroup.setVisibility(View.VISIBLE);
                        passwordSaveCheck.setEnabled(saveAllowed);
                        passwordSaveCheck.setChecked(passwordSave);
                        String password = null;
                        if (passwordSave)
                            password = credentialStore.get("auth", profile.getName());
                        if (password != null) {
                            passwordField.setText(password);
                        } else if (firstEmpty == null) {
                            firstEmpty = passwordField;
                        }
                    }
                }

                // For a challenge, echo mode shows the response in plain text and other modes mask
                // it. A dynamic challenge also starts the timeout that forces a rebuild if the
                // user doesn't answer in time.
                if (!connected && !profile.isAutologin() && profile.hasChallenge()) {
                    challengeGroup.setVisibility(View.VISIBLE);
                    OpenVPNService.ChallengeResponse challenge = profile.getChallenge();
                    challengeText.setText(challenge.getText());
                    challengeText.setVisibility(View.VISIBLE);
                    if (challenge.responseRequired()) {
                        if (challenge.isEcho())
                            responseField.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                        else
                            responseField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        responseField.setVisibility(View.VISIBLE);
                        if (firstEmpty == null)
                            firstEmpty = responseField;
                    } else {
                        responseField.setVisibility(View.GONE);
                    }
                    if (profile.isDynamicChallenge())
                        scheduleTimeout(profile.getChallengeTimeout());
                } else {
                    challengeGroup.setVisibility(View.GONE);
                }
                // The connect and disconnect buttons follow the connected state directly,
                // regardless of the injector flag used by setConnectionControls.
                buttonGroup.setVisibility(View.VISIBLE);
                if (connected) {
                    connDetailsGroup.setVisibility(View.VISIBLE);
                    connectButton.setVisibility(View.GONE);
                    disconnectButton.setVisibility(View.VISIBLE);
                } else {
                    connDetailsGroup.setVisibility(View.GONE);
                    connectButton.setVisibility(View.VISIBLE);
                    disconnectButton.setVisibility(View.GONE);
                }

                // auto-connect only when no field needs user input
                if (firstEmpty == null)
                    autoConnect = pendingAutoConnect;
                resetTextField(firstEmpty);
            } else {
                // With no profile, every row is hidden and the info status is shown.
                // pendingAutoConnect passes through without the firstEmpty check, so a queued
                // autostart still calls startVpn.
                postImportHelpBlurb.setVisibility(View.GONE);
                proxyGroup.setVisibility(View.GONE);
                serverGroup.setVisibility(View.GONE);
                usernameGroup.setVisibility(View.GONE);
                pkPasswordGroup.setVisibility(View.GONE);
                passwordGroup.setVisibility(View.GONE);
                challengeGroup.setVisibility(View.GONE);
                connDetailsGroup.setVisibility(View.GONE);
                buttonGroup.setVisibility(View.GONE);
                setStatusIcon(R.drawable.info);
                setStatusText(R.string.no_profiles_loaded);
                autoConnect = pendingAutoConnect;
            }
            // The stats loop runs only for a connected rebuild and is stopped otherwise.
            if (connected)
                scheduleRefresh();
            else
                cancelRefresh();
        }
        isConnected = connected;
        // Autostart marks the state ENABLED before starting, so a consent refusal in
        // onActivityResult finishes the activity.
        if (autoConnect != 0 && !connected) {
            autostartState = VpnState.ENABLED;
            try {
                startVpn();
            } catch (JSONException e) {
                showToast("Start VPN Error: " + e.getMessage());
            }
        }
    }

    /**
     * Reads back the profile name or proxy alias that addContextMenuItem attached to the item;
     * returns null when the item or its intent is absent.
     */
    public final String getMenuKey(MenuItem item) {
        if (item == null)
            return null;
        Intent intent = item.getIntent();
        if (intent == null)
            return null;
        return intent.getStringExtra("net.openvpn.openvpn.MENU_KEY");
    }

    public final void addContextMenuItem(ContextMenu menu, int id, boolean enabled, String menuKey) {
        // The string resource id serves as both the item id and the title, which is why
        // onContextItemSelected switches on R.string values.
        MenuItem item = menu.add(Menu.NONE, id, Menu.NONE, id).setEnabled(enabled);
        if (menuKey != null)
            item.setIntent(new Intent().putExtra("net.openvpn.openvpn.MENU_KEY", menuKey));
    }

    public final void setStatusMessage(String msg) {
        statusText.setVisibility(View.VISIBLE);
        if (!msg.contains("127.0.0.1"))
            statusText.setText(msg);

        if (msg.equals(getString(R.string.connected))) {
            mainButton.setBackground(getDrawable(R.drawable.butom));
            statusText.setTextColor(getResources().getColor(R.color.connect_color));
            statusText.setText("Connected");
        } else {
            mainButton.setBackground(getDrawable(R.drawable.bg_circle_border_light));
            statusText.setTextColor(getResources().getColor(R.color.disconnectedcolor));
        }
        // Authentication failure overrides the text with "Invalid Account!" in red, even after the
        // connected check above has run.
        if (msg.equals(getString(R.string.auth_failed))) {
            statusText.setTextColor(Color.RED);
            statusText.setText("Invalid Account!");
        } else if (msg.equals(getString(R.string.disconnected)) || msg.equals(getString(R.string.auth_failed))) {
            statusText.setTextColor(getResources().getColor(R.color.disconnectedcolor));
            statusText.setText("Disconnected");
            mainButton.setBackground(getDrawable(R.drawable.bg_circle_border_light));
        } else if (msg.equals(getString(R.string.connected))) {
            mainButton.setBackground(getDrawable(R.drawable.butom));
            statusText.setTextColor(getResources().getColor(R.color.connect_color));
            statusText.setText("Connected");
        } else {
            statusText.setTextColor(getResources().getColor(R.color.disconnectedcolor));
            mainButton.setBackground(getDrawable(R.drawable.bg_circle_border_light));
        }
    }

    public final void setStatusIcon(int resId) {
        statusIcon.setImageResource(resId);
    }

    /**
     * Hides only the status text; the icon and label keep their content.
     */
    public final void hideStatus() {
        statusText.setVisibility(View.GONE);
    }

    //Status Text v2
    public final void setStatusText(int resId) {
        statusText.setVisibility(View.VISIBLE);
        if (!getString(resId).contains("127.0.0.1"))
            statusText.setText(resId);

        if (resId == R.string.auth_failed) {
            statusLabel.setTextColor(getResources().getColor(R.color.disconnectedcolor));
            statusText.setTextColor(getResources().getColor(R.color.disconnectedcolor));
            statusText.setText(getResources().getString(R.string.disconnected));
            statusLabel.setText("Wrong Account");
        } else if (resId == R.string.disconnected || resId == R.string.auth_failed) {
            statusLabel.setTextColor(getResources().getColor(R.color.disconnectedcolor));
            statusText.setTextColor(getResources().getColor(R.color.disconnectedcolor));
            statusText.setText(getResources().getString(R.string.disconnected));
            statusLabel.setText("Disconnected");
        } else if (resId == R.string.connected) {
            statusLabel.setTextColor(getResources().getColor(R.color.connect_color));
            statusText.setTextColor(getResources().getColor(R.color.connect_color));
            statusText.setText(getResources().getString(R.string.connected));

            statusLabel.setText("Connected");
        } else {

            statusText.setTextColor(getResources().getColor(R.color.disconnectedcolor));
        }
    }

    public final void clearConnectionInfo() {
        // Renders a newly constructed connection info object through showConnectionInfo, replacing
        // the previous session's values.
        showConnectionInfo(new ClientAPI_ConnectionInfo());
    }

    /**
     * Picks the coarsest matching bucket. 3600 seconds or more reads as over an hour. 150 gives
     * 150/60 = 2 minutes, and 3599 gives 59 minutes. 2 to 119 shows the seconds, 1 and 0 have
     * their own strings, and a negative age returns an empty string.
     */
    public final String formatLastPacketAge(int ageSeconds) {
        if (ageSeconds >= 3600) {
            return getStringRes(R.string.lpr_gt_1_hour_ago);
        }
        if (ageSeconds >= 120) {
            int mins = ageSeconds / 60;
            return String.format(getStringRes(R.string.lpr_gt_n_min_ago), mins);
        }
        if (ageSeconds >= 2) {
            return String.format(getStringRes(R.string.lpr_n_sec_ago), ageSeconds);
        }
        if (ageSeconds == 1) {
            return getStringRes(R.string.lpr_1_sec_ago);
        }
        if (ageSeconds == 0) {
            return getStringRes(R.string.lpr_lt_1_sec_ago);
        }
        return "";
    }

    @Override
    public void onCancel() {
    }

    /**
     * Returning true marks every editor action as handled, so the IME action key in the four
     * credential fields has no further effect.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return true;
    }

    /**
     * Empties every stat label and clears the info rows so no counters from an old session appear
     * in a new one.
     */
    public final void resetStats() {
        lastPacketRecvText.setText("");
        durationText.setText("");
        bytesInText.setText("");
        bytesOutText.setText("");
        clearConnectionInfo();
    }

    /**
     * Called from statsRunnable; it refreshes and then reposts, giving a one-second loop until
     * cancelRefresh runs.
     */
    private void refreshStats() {
        refreshTrafficStatsSafe();
        scheduleRefresh();
    }

    /**
     * Type 6 reads counters and elapsed time from TrafficMonitor and shows zeros when the monitor
     * is not running. Other types refresh only while the VPN is up: they pull service stats,
     * mirror the byte counts into TrafficMonitor and format them with formatBytes. When the VPN is
     * down, the labels are left as they are.
     */
    public final void refreshTrafficStatsSafe() {
        if (vpnSettings.getTunnelType() == 6) {
            if (lastBytesIn != (int) trafficMonitor.getRxBytes()) {
                lastBytesIn = (int) trafficMonitor.getRxBytes();
            }
            if (lastBytesOut != (int) trafficMonitor.getTxBytes()) {
                lastBytesOut = (int) trafficMonitor.getTxBytes();
            }
            durationText.setText(trafficMonitor.isRunning() ? trafficMonitor.formatElapsed(trafficMonitor.getElapsed()) : " 00:00:00");
            bytesOutText.setText(trafficMonitor.isRunning() ? trafficMonitor.formatBytes(trafficMonitor.getTotalTxBytes(), false) : "0 B");
            bytesInText.setText(trafficMonitor.isRunning() ? trafficMonitor.formatBytes(trafficMonitor.getTotalRxBytes(), false) : "0 B");
        } else if (isVpnRunning()) {
            OpenVPNService.ConnectionStats stats = getConnectionStats();
            trafficMonitor.setRxBytes(stats.bytesIn);
            trafficMonitor.setTxBytes(stats.bytesOut);
            if (lastBytesIn != (int) stats.bytesIn) {
                lastBytesIn = (int) stats.bytesIn;
            }
            if (lastBytesOut != (int) stats.bytesOut) {
                lastBytesOut = (int) stats.bytesOut;
            }
            lastPacketRecvText.setText(formatLastPacketAge(stats.lastPacketReceived));
            // Duration is formatted by the superclass helper and the last packet age by
            // formatLastPacketAge.
            durationText.setText(ClientActivity.formatDuration(stats.duration));
            bytesInText.setText(formatBytes(stats.bytesIn));
            bytesOutText.setText(formatBytes(stats.bytesOut));
        }
    }

    /**
     * Thresholds are decimal but divisors are binary powers. 999 prints "999" with no unit, 1000
     * prints "0.98 KB" (1000/1024), and 1,500,000 prints "1.43 MB" (1,500,000/1,048,576). The
     * float conversion keeps about seven significant digits, which the two decimals never exceed.
     */
    public static String formatBytes(long bytes) {
        float value = bytes;
        String unit;
        float divisor;
        if (value >= 1E12F) {
            unit = "TB";
            divisor = 1.0995116E12F;
        } else if (value >= 1E09F) {
            unit = "GB";
            divisor = 1.0737418E09F;
        } else if (value >= 1E06F) {
            unit = "MB";
            divisor = 1.048576E06F;
        } else {
            if (!(value >= 1000.0F)) {
                return String.format("%.0f", value);
            }
            unit = "KB";
            divisor = 1024.0F;
        }
        return String.format("%.2f %s", value / divisor, unit);
    }

    /**
     * Uses only the date part before any space and splits it into year, month and day. The month
     * is reduced by one because Calendar months start at zero. The time of day stays at the
     * current time, and the millisecond difference is divided by 86,400,000 with truncation toward
     * zero, so today's date gives 0 and a date one day ahead gives 1. A part that is not a number
     * throws NumberFormatException, which is not caught here.
     */
    public final String formatDaysLeft(String my_date) {
        String[] realDate;

        if (my_date.contains(" ")) {
            realDate = my_date.split(" ");
            my_date = realDate[0];
        }

        String[] dateParts = my_date.split("-");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Integer.valueOf(dateParts[0]), Integer.valueOf(dateParts[1]) - 1, Integer.valueOf(dateParts[2]));

        long diffInMillis = calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();

        long count = diffInMillis / (24 * 60 * 60 * 1000);
        String resp = String.format("%s Days Left", count);
        return resp;
    }

    /**
     * Writes the value and shows its row only when the value is non-empty; the returned presence
     * lets showConnectionInfo OR the rows together.
     */
    public final boolean setInfoRow(String value, int valueId, int groupId) {
        boolean present = value.length() > 0;
        TextView v = findViewById(valueId);
        View g = findViewById(groupId);
        v.setText(value);
        g.setVisibility(present ? View.VISIBLE : View.GONE);
        return present;
    }

    /**
     * The info group is shown when at least one of the eight rows has a value, and the stats
     * expansion is reapplied each time.
     */
    public final void showConnectionInfo(ClientAPI_ConnectionInfo ci) {
        boolean v = false;
        v |= setInfoRow(ci.getVpnIp4(), R.id.ipv4_addr, R.id.ipv4_addr_row);
        v |= setInfoRow(ci.getVpnIp6(), R.id.ipv6_addr, R.id.ipv6_addr_row);
        v |= setInfoRow(ci.getUser(), R.id.user, R.id.user_row);
        v |= setInfoRow(ci.getClientIp(), R.id.client_ip, R.id.client_ip_row);
        v |= setInfoRow(ci.getServerHost(), R.id.server_host, R.id.server_host_row);
        v |= setInfoRow(ci.getServerIp(), R.id.server_ip, R.id.server_ip_row);
        v |= setInfoRow(ci.getServerPort(), R.id.server_port, R.id.server_port_row);
        v |= setInfoRow(ci.getServerProto(), R.id.server_proto, R.id.server_proto_row);
        infoGroup.setVisibility(v ? View.VISIBLE : View.GONE);
        updateStatsVisibility();
    }

    public final void scheduleRefresh() {
        // Removing the callback first keeps at most one stats callback pending, so repeated calls
        // don't speed the loop up.
        cancelRefresh();
        uiHandler.postDelayed(statsRunnable, 1000L);
    }

    public final void cancelRefresh() {
        uiHandler.removeCallbacks(statsRunnable);
    }

    public final void scheduleTimeout(long timeoutMs) {
        // Cancelling first means a new challenge timeout always replaces the previous one.
        cancelTimeout();
        timeoutHandler.postDelayed(timeoutRunnable, timeoutMs);
    }

    public final void cancelTimeout() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    public final OpenVPNService.Profile getSelectedProfile() {
        // Returns null when the service is unbound; otherwise looks the profile up by
        // getSelectedProfileName, which may also return null.
        OpenVPNService.ProfileList service = getServiceInstance();
        if (service != null)
            return service.getProfileByName(getSelectedProfileName());
        return null;
    }

    /**
     * Spinner position 0 resolves to the name of the server at selectedServerIndex. If that lookup
     * fails, the method falls through: a single service profile wins, more than one uses the
     * spinner text, and no service or no profiles gives "UNDEFINED_PROFILE" instead of null.
     */
    public final String getSelectedProfileName() {
        OpenVPNService.ProfileList service = getServiceInstance();
        if (profileSpinner.getSelectedItemPosition() == 0) {
            try {
                return getServers().getJSONObject(selectedServerIndex).getString("Name");
            } catch (Exception ex) {
            }
        }
        String spinnerProfileName;
        if (service != null && service.size() > 0) {
            if (service.size() == 1)
                spinnerProfileName = service.get(0).getName();
            else
                spinnerProfileName = SpinnerUtil.getSelectedText(profileSpinner);
        } else {
            spinnerProfileName = null;
        }
        return spinnerProfileName == null ? "UNDEFINED_PROFILE" : spinnerProfileName;
    }

    public final void updateStatsVisibility() {
        // The expand_stats preference decides both the visibility of the extra stats and whether
        // the toggle text offers more or less.
        boolean expand_stats = appPrefs.getBoolean("expand_stats", false);
        statsExpansionGroup.setVisibility(expand_stats ? View.VISIBLE : View.GONE);
        detailsMoreLessText.setText(expand_stats ? R.string.touch_less : R.string.touch_more);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        // Toggles only on ACTION_DOWN and consumes it, so one tap flips the state once. Other
        // events and views return false and go on to normal handling.
        if (id == R.id.conn_details_boxed && event.getAction() == MotionEvent.ACTION_DOWN) {
            boolean expand_stats = !appPrefs.getBoolean("expand_stats", false);
            appPrefs.setBoolean("expand_stats", expand_stats);
            updateStatsVisibility();
            return true;
        }
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        cancelTimeout();
        int viewId = parent.getId();
        if (viewId == R.id.profile) {
            // Flags 327680 include the 65536 bit, forcing a rebuild, but not 0x20000, so the
            // selected profile name is saved. The server entry's Name and spinner position are
            // then stored; an index outside serverList is silently ignored.
            applyProfileState(isVpnRunning(), 327680, null);
            try {
                String selectedName = serverList.get(position).getString("Name");
                prefsEditor.putString(selectedProfileKey, selectedName).apply();
                prefsEditor.putInt("MyProfile", position).apply();
            } catch (Exception ex) {
            }

        } else if (viewId == R.id.proxy) {
            ProxyConfig proxy = getSelectedProxy();
            if (proxy == null)
                return;
            // The chosen alias is saved into the proxy config before the profile UI refreshes, so
            // the refresh reselects it.
            proxy.setSelectedAlias(SpinnerUtil.getItemText(proxySpinner, position));
            proxy.save();
            refreshProfileUi(true);
        } else if (viewId == R.id.server) {
            String server = SpinnerUtil.getItemText(serverSpinner, position);
            // The chosen server is stored per profile under "server", which applyProfileState
            // reads to preselect it.
            appPrefs.setProfileString(SpinnerUtil.getSelectedText(profileSpinner), "server", server);
            refreshProfileUi(true);
        } else if (viewId == R.id.networks) {
            // The network position is saved, then the tunnel type label is updated. Types 0 to 8
            // each have a label, and any other type leaves the label unchanged. A network without
            // TunnelType rethrows as RuntimeException.
            prefsEditor.putInt(OpenVPNClient.selectedNetworkKey, position).apply();

            JSONObject selectedNetwork = (JSONObject) networksSpinner.getSelectedItem();
            try {
                int tunnelType = selectedNetwork.getInt("TunnelType");
                if (tunnelType == 5) {
                    TextView type = findViewById(R.id.tunnel_type);
                    type.setText("SSL/INJECT+");
                } else if (tunnelType == 6) {
                    TextView type = findViewById(R.id.tunnel_type);
                    type.setText("HYSTERIA/UDP+");
                } else if (tunnelType == 8) {
                    TextView type = findViewById(R.id.tunnel_type);
                    type.setText("DNSTT/TCPv4");
                } else if (tunnelType == 0) {
                    TextView type = findViewById(R.id.tunnel_type);
                    type.setText("TCPv4/NORMAL");

                } else if (tunnelType == 2) {
                    TextView type = findViewById(R.id.tunnel_type);
                    type.setText("TCPv4/HTTP+");

                } else if (tunnelType == 1) {
                    TextView type = findViewById(R.id.tunnel_type);
                    type.setText("TCPv4/PAYLOAD");
                } else if (tunnelType == 4) {
                    TextView type = findViewById(R.id.tunnel_type);
                    type.setText("SSL/PAYLOAD");
                } else if (tunnelType == 3) {
                    TextView type = findViewById(R.id.tunnel_type);
                    type.setText("SSL/TLS");
                } else if (tunnelType == 7) {
                    TextView type = findViewById(R.id.tunnel_type);
                    type.setText("UDPv4/NORMAL");
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

        }
    }

    //get Server based on profile spinner
    public final JSONObject getSelectedServer() throws JSONException {
        JSONArray servers = getServers();
        for (int s = 0; s < servers.length(); s++) {
            JSONObject server = servers.getJSONObject(s);
            if (server.getString("Name").equals(SpinnerUtil.getSelectedText(profileSpinner)))
                return server;
        }
        return null;
    }

    /**
     * Only paths ending in ".ovpn" are processed; others do nothing. The file is parsed only on
     * API 26 and newer, where java.nio.file is available. The profile is named after the file.
     * When the first connection supports an HTTP proxy, retry and a proxy on local port 8989 are
     * added. The generated text, prefixed with "imported" and a newline, goes to the profile
     * importer if one exists, and the success toast appears either way.
     */
    public final void importProfileFile(String path) {
        try {
            File file = new File(path);
            if (file.getPath().endsWith(".ovpn")) {
                ConfigParser configParser = new ConfigParser();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    configParser.parse(new InputStreamReader(Files.newInputStream(Paths.get(path))));
                }
                OvpnConfig config = configParser.build();
                String profileName = config.name = file.getName();
                OvpnServer server = config.connections[0];
                if (server.httpProxySupported) {
                    server.extraOptions = "http-proxy-retry 1\nhttp-proxy 127.0.0.1 8989";
                }
                String content = String.format("imported\n%s", config.generate(this, false));
                if (getProfileImporter() != null) {
                    getProfileImporter().importProfile(profileName, content);
                }
                showToast("Import Success!");
            }
        } catch (Exception e) {
            showToast("Import Profile Error: " + e.getMessage());
        }
    }

    // Application Lifecycle

    @Override
    public void onStart() {
        super.onStart();
        Log.d("OpenVPNClient", "CLI: onStart");
        // The injector is started on every onStart, before the autostart checks run.
        InjectorService.startInjector(this);

        // Sets the started bit; once onPostBind has also set its bit, handleAutostart can act.
        startFlags |= 2;

        // Promoting ENABLED here means a consent refusal after the activity restarts gets one
        // retry in onActivityResult instead of finishing at once.
        if (autostartState == VpnState.ENABLED)
            autostartState = VpnState.ENABLED_ACROSS_ONSTART;

        boolean running = isVpnRunning();
        // The stats loop resumes when OpenVPN is running or when a type 6 session's injector still
        // runs.
        if (running || (vpnSettings.getTunnelType() == 6 && InjectorService.isRunning))
            scheduleRefresh();

        // A queued autostart forces a rebuild, so applyProfileState consumes pendingProfile right
        // away.
        if (handleAutostart(running)) {
            applyProfileState(running, 65536, null);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("OpenVPNClient", String.format("CLI: onNewIntent intent=%s", intent.toString()));
        // Replacing the stored intent lets later getIntent calls, such as in handleAutostart, see
        // the new extras.
        setIntent(intent);
    }


    @Override
    public void onStop() {
        Log.d("OpenVPNClient", "CLI: onStop");
        // The stats loop stops while the activity is not visible; onStart restarts it when a
        // session is running.
        cancelRefresh();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        teardown();
        Log.d("OpenVPNClient", "CLI: onDestroy called");
        super.onDestroy();
    }

    //Disconnect
    public final void disconnectIfNeeded() {
        if (vpnSettings.getTunnelType() != 6) {
            requestStop(true);
        }
    }

    //Disconnect v2
    public final void disconnectVpn() {
        stopInjectorService();
        disconnectIfNeeded();
        setConnectionControls(true);
        setStatusText(R.string.disconnected);
        trafficMonitor.stop();
    }

    @Override
    public void onClipboardStringAvailable(String clipboard) {
        // Any clipboard string reported by the superclass ends the session.
        disconnectVpn();
    }

    //Show Alert Message
    @Override
    public void showAlertDialog(String title, String message) {
        // The title parameter is not displayed. The button shows a rewarded ad, deletes every
        // generated .ovpn file, starts the 15 s restart countdown and stores the title as the
        // config version.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_als, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);

        final AlertDialog dialog = builder.create();
        // Touching outside can't dismiss it, so the user has to press the button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog;

        dialog.show();
        ((TextView) dialog.findViewById(R.id.confimsg)).setText(message);
        TextView rememberBtn = dialog.findViewById(R.id.appButton1);
        //get button ID
        rememberBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showRewardedAd();
                    for (File file : getFilesDir().listFiles()) {
                        if (file.getAbsolutePath().endsWith(".ovpn")) {
                            file.delete();
                        }
                    }
                    startRatingCountdown();
                    vpnSettings.setConfigVersion(title);
                    dialog.dismiss();
                } catch (Exception e1) {
                    showToast("Error deleting old files");
                }
            }

        });

    }

    /**
     * Replays cached service state into the UI. With no stored status, zero profiles hide the
     * status and force a rebuild, while existing profiles replay an empty event. A pending status
     * is replayed afterwards. Every replay passes fromCache=true so the TAP and TUN error dialogs
     * stay closed.
     */
    public final void syncStatus() {
        boolean vpnRunning = isVpnRunning();
        OpenVPNService.EventMsg status = getStatus();
        if (status == null) {
            if (getServerCount() <= 0) {
                hideStatus();
                applyProfileState(vpnRunning, 65536, null);
            } else {
                status = OpenVPNService.EventMsg.empty();
                handleStatus(status, true, vpnRunning, true);
            }
        } else {
            handleStatus(status, true, vpnRunning, true);
        }
        OpenVPNService.EventMsg pendingStatus = getPendingStatus();
        if (pendingStatus != null)
            handleStatus(pendingStatus, true, vpnRunning, true);
    }

    public final int getServerCount() {
        // Counts profiles known to the bound service, not servers in the JSON config; 0 when
        // unbound.
        OpenVPNService.ProfileList service = getServiceInstance();
        if (service != null)
            return service.size();
        return 0;
    }

    /**
     * Stale events get the 0x20000 bit, so applyProfileState won't save a profile choice from
     * them. Live events without bit 8 or an override only react to core thread active and
     * inactive. Every other event forces a rebuild with the override as fallback profile. The
     * method then handles event-specific actions, updates the status text, applies type 6 status,
     * refreshes stats and settles the autostart state.
     */
    public final void handleStatus(OpenVPNService.EventMsg status, boolean hide_help_blurb, boolean vpnRunning, boolean fromCache) {
        int flags = status.flags;
        if (status.isStale(this)) {
            flags |= 0x20000;
        }
        if (!hide_help_blurb && (flags & 8) == 0 && status.profileOverride == null) {
            if (status.resId == R.string.core_thread_active) {
                applyProfileState(true, flags, null);
                if (vpnSettings.getTunnelType() != 6) {
                    setConnectionControls(!InjectorService.isRunning);
                }
            } else if (status.resId == R.string.core_thread_inactive) {
                applyProfileState(false, flags, null);
                if (vpnSettings.getTunnelType() != 6) {
                    setConnectionControls(!InjectorService.isRunning);
                }
            }
        } else {
            applyProfileState(vpnRunning, 65536 | flags, status.profileOverride);
            if (vpnSettings.getTunnelType() != 6) {
                setConnectionControls(!InjectorService.isRunning);
            }
        }

        switch (status.resId) {
            case R.string.auth_failed:
                // An authentication failure runs the full disconnect, so the injector does not
                // keep retrying with bad credentials.
                disconnectVpn();
                break;

            case R.string.connected:
                mainScrollView.fullScroll(ScrollView.FOCUS_UP);
                Toast.makeText(this, "Connected Successfully\uD83D\uDE0D", Toast.LENGTH_SHORT).show();
                showInterstitialAd();
                if (vpnSettings.getTunnelType() != 6) {
                    setConnectionControls(!InjectorService.isRunning);
                    showInterstitialAd();
                }
                break;

            case R.string.info_msg:
                // An info event prefixed "OPEN_URL:" opens the rest of the text after those nine
                // characters in a browser, tagged with this package's id, and only when some
                // activity can handle it.
                if (status.info.startsWith("OPEN_URL:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(status.info.substring(9)));
                    intent.putExtra("com.android.browser.application_id", getPackageName());
                    if (intent.resolveActivity(getPackageManager()) != null)
                        startActivity(intent);
                }
                break;

            case R.string.tap_not_supported:
                // The TAP and TUN error dialogs appear only for live events, never for cached
                // replays from syncStatus.
                if (!fromCache) {
                    String tapCaption = getStringRes(R.string.tap_unsupported_title);
                    String tapMessage = getStringRes(R.string.tap_unsupported_error);
                    showErrorDialog(tapCaption, tapMessage);
                }
                break;

            case R.string.tun_iface_create:
                if (!fromCache) {
                    String tunCaption = getStringRes(R.string.tun_ko_title);
                    String tunMessage = getStringRes(R.string.tun_ko_error);
                    showErrorDialog(tunCaption, tunMessage);
                }
                break;

            case R.string.warn_msg:
                // The warning dialog marks pendingState PENDING. If a connected autostart
                // meanwhile replaces PENDING with ENABLED, confirming the dialog finishes the
                // activity; either way the state returns to DISABLED.
                pendingState = VpnState.PENDING;
                Runnable onConfirm = new Runnable() {
                    @Override
                    public void run() {
                        if (pendingState != VpnState.PENDING && pendingState != VpnState.DISABLED)
                            finish();
                        pendingState = VpnState.DISABLED;
                    }
                };
                showWarningDialog(getStringRes(R.string.warning_title), status.info, onConfirm);
                break;
        }
        // Only events with priority 1 or more change the status icon and text; a negative icon id
        // leaves the icon as it is.
        if (status.priority >= 1) {
            if (status.iconResId >= 0)
                setStatusIcon(status.iconResId);
            if (status.resId == R.string.connected) {
                setStatusText(R.string.connected);
                ClientAPI_ConnectionInfo ci = status.connInfo;
                if (ci != null) {
                    showConnectionInfo(ci);
                }
            } else {
                // Info text is appended to the resource string as "resource : info" and goes
                // through setStatusMessage's loopback filter.
                if (status.info.length() > 0) {
                    setStatusMessage(String.format("%s : %s", getStringRes(status.resId), status.info));
                } else {
                    if (created && status.resId == R.string.disconnected) {
                        setStatusText(R.string.disconnected);
                        showInterstitialAd();
                    } else {
                        setStatusText(status.resId);
                    }
                }
            }
        }
        // For type 6 the final status shown follows SocksVPNService.running rather than the event,
        // and the connecting flag turns "Connected" into "Connecting".
        if (vpnSettings.getTunnelType() == 6) {
            setConnectionControls(!InjectorService.isRunning);
            if (SocksVPNService.running) {
                statusLabel.setTextColor(getResources().getColor(R.color.connect_color));
                statusText.setTextColor(getResources().getColor(R.color.connect_color));
                statusText.setText(getResources().getString(R.string.connected));

                statusLabel.setText("Connected");

                mainButton.setBackground(getDrawable(R.drawable.butom));
                if (connecting) {
                    statusLabel.setTextColor(getResources().getColor(R.color.disconnectedcolor));
                    statusText.setTextColor(getResources().getColor(R.color.disconnectedcolor));
                    statusText.setText(getResources().getString(R.string.connecting));

                    statusLabel.setText("Connecting");
                }
            } else {
                statusLabel.setTextColor(getResources().getColor(R.color.red_btn_bg_color));
                statusText.setTextColor(getResources().getColor(R.color.disconnectedcolor));

                mainButton.setBackground(getDrawable(R.drawable.bg_circle_border_light));
                statusText.setText(getResources().getString(R.string.disconnected));

                statusLabel.setText("Disconnected");
            }
        }

        refreshTrafficStatsSafe();

        // After a connected autostart with finish-on-connect enabled, an open warning dialog is
        // handed the autostart state so confirming finishes the activity. Otherwise the activity
        // finishes one second later unless a click reset the state in the meantime. Without the
        // preference, autostart simply ends.
        if (status.resId == R.string.connected) {
            if ((autostartState != VpnState.DISABLED)) {
                if (appPrefs.getBoolean("autostart_finish_on_connect", false)) {
                    if (pendingState == VpnState.PENDING)
                        pendingState = autostartState;
                    else {
                        new Handler().postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (autostartState != VpnState.DISABLED)
                                            finish();
                                    }
                                },
                                1000);

                    }
                } else {
                    autostartState = VpnState.DISABLED;
                }
            }
        }
    }

    /**
     * Records where applyProfileState took its profile from; only UNDEF, SERVICE, PRIORITY and
     * LIST0 are assigned in this file.
     */
    public enum ProfileSource {
        UNDEF,
        SERVICE,     // currently active service profile
        PRIORITY,
        PREFERENCES,
        SPINNER,
        LIST0        // pick from the first list position
    }

    /**
     * Autostart and warning-dialog states. onStart promotes ENABLED to ENABLED_ACROSS_ONSTART, a
     * consent refusal demotes it again or finishes, and PENDING marks an open warning dialog.
     */
    public enum VpnState {
        DISABLED,
        ENABLED,
        ENABLED_ACROSS_ONSTART,
        PENDING
    }

}
