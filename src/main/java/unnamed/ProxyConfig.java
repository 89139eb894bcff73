/*
 * Keeps named proxy entries as one JSON object in shared preferences under "proxies", with the
 * chosen alias under "proxy_selected". Changes stay in memory until save writes both back; a
 * missing or unparseable stored value starts an empty set. "System default" is a pseudo-alias
 * callers can put at the head of the alias list.
 */
package unnamed;

import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProxyConfig {
    public static final String SYSTEM_DEFAULT = "System default";
    private final SharedPreferences prefs;
    private final JSONObject proxies;
    private String selected;

    public ProxyConfig(SharedPreferences prefs) {
        this.prefs = prefs;
        JSONObject loaded;
        try {
            loaded = new JSONObject(prefs.getString("proxies", "{}"));
        } catch (Exception e) {
            loaded = new JSONObject();
        }
        proxies = loaded;
        selected = prefs.getString("proxy_selected", null);
    }

    public int count() {
        return proxies.length();
    }

    public String[] getAliasList(boolean withDefault) {
        List<String> list = new ArrayList<>();
        if (withDefault)
            list.add(SYSTEM_DEFAULT);
        // Alias order follows the JSON object's key iteration.
        for (Iterator<String> it = proxies.keys(); it.hasNext(); )
            list.add(it.next());
        return list.toArray(new String[0]);
    }

    public String getSelectedAlias(boolean withDefault) {
        // A stored selection that no longer names a proxy counts as none, e.g. after its entry was
        // removed.
        if (selected != null && proxies.has(selected))
            return selected;
        return withDefault ? SYSTEM_DEFAULT : null;
    }

    public void setSelectedAlias(String alias) {
        // Not checked here; getSelectedAlias ignores a name with no entry.
        selected = alias;
    }

    public boolean isSystemDefault(String alias) {
        return SYSTEM_DEFAULT.equals(alias);
    }

    public JSONObject get(String alias) {
        return proxies.optJSONObject(alias);
    }

    public boolean hasSavedCredentials(String alias) {
        JSONObject proxy = get(alias);
        return proxy != null && proxy.has("username");
    }

    public void forgetCredentials(String alias) {
        // Edits the stored object in place, so the change lasts only once save is called.
        JSONObject proxy = get(alias);
        if (proxy != null) {
            proxy.remove("username");
            proxy.remove("password");
        }
    }

    public void remove(String alias) {
        proxies.remove(alias);
        // Dropping the selection with its proxy keeps save from storing an alias with no entry.
        if (alias.equals(selected))
            selected = null;
    }

    public void save() {
        // A null selection is written with putString, which removes the key.
        prefs.edit().putString("proxies", proxies.toString()).putString("proxy_selected", selected).apply();
    }
}
