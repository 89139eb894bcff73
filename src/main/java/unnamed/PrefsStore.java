/*
 * Wraps shared preferences and adds per-profile keys of the form "<profile>.<key>", e.g. profile
 * "work" and key "username" give "work.username". Strings default to null when absent; writes use
 * apply, so later reads see them at once while the disk write happens in the background.
 */
package unnamed;

import android.content.SharedPreferences;

public class PrefsStore {
    private final SharedPreferences prefs;

    public PrefsStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    /**
     * Putting a null value removes the key.
     */
    public void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public String getProfileString(String profile, String key) {
        return getString(profile + "." + key);
    }

    public void setProfileString(String profile, String key, String value) {
        setString(profile + "." + key, value);
    }

    public boolean getProfileBoolean(String profile, String key, boolean def) {
        return getBoolean(profile + "." + key, def);
    }

    public void setProfileBoolean(String profile, String key, boolean value) {
        setBoolean(profile + "." + key, value);
    }
}
