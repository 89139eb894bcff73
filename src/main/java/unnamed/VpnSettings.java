/*
 * Persists VPN settings in the private "vpn_settings" SharedPreferences behind one lazily created,
 * process-wide instance. Strings and ints are stored under fixed keys, and the chosen server is
 * kept as a JSON string that is parsed again on each read. Every write uses apply(), so it is
 * visible in memory at once and reaches disk later.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class VpnSettings {
    private static VpnSettings instance;
    private final SharedPreferences prefs;

    private VpnSettings(Context context) {
        // The application context is kept so that the singleton holds no activity.
        prefs = context.getApplicationContext().getSharedPreferences("vpn_settings", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two first callers cannot build two instances; only the first caller's
     * context is used, and later ones are ignored.
     */
    public static synchronized VpnSettings getInstance(Context context) {
        if (instance == null)
            instance = new VpnSettings(context);
        return instance;
    }

    /**
     * Same as getInstance; it reads nothing extra.
     */
    public static VpnSettings load(Context context) {
        return getInstance(context);
    }

    private String get(String key, String def) {
        return prefs.getString(key, def);
    }

    private void set(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void setStopRequested(boolean stop) {
        prefs.edit().putBoolean("stop_requested", stop).apply();
    }

    public void setTunnelType(int type) {
        prefs.edit().putInt("tunnel_type", type).apply();
    }

    public int getTunnelType() {
        // An unset tunnel type reads 0, which selects ServerHostND in getServerHost.
        return prefs.getInt("tunnel_type", 0);
    }

    public void setPayloadMode(int mode) {
        prefs.edit().putInt("payload_mode", mode).apply();
    }

    public void setServer(JSONObject server) {
        set("server", server.toString());
    }

    public JSONObject getServer() {
        // A missing or unparsable stored value gives an empty object, never null.
        try {
            return new JSONObject(get("server", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public String getServerHost() {
        JSONObject server = getServer();
        int type = getTunnelType();
        // The tunnel type picks the host key: 6 reads ServerHostUDP, 8 reads ServerHostDNSTT, and
        // any other type reads ServerHostND. When the chosen key is absent, ServerHostND is tried,
        // then "". With type 6 and only ServerHostND set, that host is returned.
        String key = type == 6 ? "ServerHostUDP" : type == 8 ? "ServerHostDNSTT" : "ServerHostND";
        return server.optString(key, server.optString("ServerHostND", ""));
    }

    public void setSslPort(String v) {
        set("ssl_port", v);
    }

    public String getSslPort() {
        // Ports are stored as strings; unset ones read 443 here, 1194 for TCP and 80 for the
        // proxy.
        return get("ssl_port", "443");
    }

    public void setTcpPort(String v) {
        set("tcp_port", v);
    }

    public String getTcpPort() {
        return get("tcp_port", "1194");
    }

    public void setNameServer(String v) {
        set("name_server", v);
    }

    public void setHysteriaConn(String v) {
        set("hy_conn", v);
    }

    public String getHysteriaConn() {
        return get("hy_conn", "");
    }

    public void setHysteriaRecv(String v) {
        set("hy_recv", v);
    }

    public String getHysteriaRecv() {
        return get("hy_recv", "");
    }

    public void setHysteriaUpload(String v) {
        set("hy_up", v);
    }

    public String getHysteriaUpload() {
        return get("hy_up", "");
    }

    public void setHysteriaDownload(String v) {
        set("hy_down", v);
    }

    public String getHysteriaDownload() {
        return get("hy_down", "");
    }

    public void setDnsttKey(String v) {
        set("dnstt_key", v);
    }

    public String getDnsttKey() {
        return get("dnstt_key", "");
    }

    public void setDnsttDns(String v) {
        set("dnstt_dns", v);
    }

    public String getDnsttDns() {
        return get("dnstt_dns", "");
    }

    public void setSniHost(String v) {
        set("sni", v);
    }

    public String getSniHost() {
        return get("sni", "");
    }

    public void setPayload(String v) {
        set("payload", v);
    }

    public String getPayload() {
        return get("payload", "");
    }

    public void setProxyHost(String v) {
        set("proxy_host", v);
    }

    public String getProxyHost() {
        return get("proxy_host", "");
    }

    public void setProxyPort(String v) {
        set("proxy_port", v);
    }

    public String getProxyPort() {
        return get("proxy_port", "80");
    }

    public void setUsername(String v) {
        set("username", v);
    }

    public String getUsername() {
        return get("username", "");
    }

    public void setPassword(String v) {
        set("password", v);
    }

    public String getPassword() {
        return get("password", "");
    }

    public void setConfigVersion(String v) {
        set("config_version", v);
    }

    public String getConfigVersion() {
        // An unset version reads "1.0", so a panel config whose Version is "1.0" counts as no
        // update until another version is stored.
        return get("config_version", "1.0");
    }
}
