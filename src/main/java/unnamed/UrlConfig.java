/*
 * Builds the config and user endpoints from the "panel_url" preference, falling back to the
 * bundled panel_url string.
 */
package unnamed;

import com.cyberic.probasi.R;
import com.eltatia.tunnel.procode.activities.OpenVPNApplication;

import android.preference.PreferenceManager;

public class UrlConfig {
    public final String updateUrl;
    public final String deviceInfoUrl;
    // sent as the POST body, so the password stays out of the URL
    public final String deviceInfoForm = "username=%s&password=%s&device=%s&model=%s";

    public UrlConfig() {
        OpenVPNApplication app = OpenVPNApplication.getInstance();
        String base = PreferenceManager.getDefaultSharedPreferences(app).getString("panel_url", app.getString(R.string.panel_url));
        // The slash is added only when missing, so a base of "panel" and a base of "panel/" both
        // give "panel/config.json" and "panel/user".
        if (!base.endsWith("/"))
            base += "/";
        updateUrl = base + "config.json";
        deviceInfoUrl = base + "user";
    }
}
