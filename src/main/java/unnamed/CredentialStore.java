/*
 * Stores one string per credential type and profile in shared preferences under keys like
 * "cred.password.work"; get returns null when nothing is stored, and writes go through apply.
 */
package unnamed;

import android.content.SharedPreferences;

public class CredentialStore {
    private final SharedPreferences prefs;

    public CredentialStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    private static String key(String type, String profile) {
        return "cred." + type + "." + profile;
    }

    public String get(String type, String profile) {
        return prefs.getString(key(type, profile), null);
    }

    public void put(String type, String profile, String value) {
        prefs.edit().putString(key(type, profile), value).apply();
    }

    public void remove(String type, String profile) {
        prefs.edit().remove(key(type, profile)).apply();
    }
}
