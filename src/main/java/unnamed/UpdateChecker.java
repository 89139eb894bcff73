/*
 * Checks the panel for a newer config. It fetches and validates the JSON, then compares its
 * "Version" with the stored config version. On a difference it saves the config as Servers.js in
 * the app's files directory and shows the version with its notes. An equal version reports
 * onNoUpdate, and any exception reports a text line; each callback is posted through main rather
 * than called directly from run().
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;

public class UpdateChecker extends PanelRequest<UpdateChecker.Callback> {
    public interface Callback {
        void showAlertDialog(String title, String message);

        void onNoUpdate(String version);

        void onTextLine(String message);

        void onUpdateProgress();
    }

    private final Context context;

    public UpdateChecker(Context context) {
        // Keeps only the application context, so a pending check holds no activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        try {
            JSONObject config = Utils.parseConfig(Utils.fetch(url, form));
            String version = config.getString("Version");
            String current = VpnSettings.getInstance(context).getConfigVersion();
            if (version.equals(current)) {
                main.post(() -> callback.onNoUpdate(current));
                return;
            }
            Utils.writeWhole(new File(context.getFilesDir(), "Servers.js"), new ByteArrayInputStream(config.toString(2).getBytes("UTF-8")));
            String notes = config.optString("Notes", "");
            main.post(() -> callback.showAlertDialog(version, "New config version " + version + " is available.\n" + notes));
        } catch (Exception e) {
            main.post(() -> callback.onTextLine("Update check failed: " + e.getMessage()));
        }
    }
}
