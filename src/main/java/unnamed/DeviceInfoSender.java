/*
 * Background request that sends the form to the configured URL, parses the reply as JSON and
 * passes its expire_date and message fields to the callback on the main thread. setUrl, setForm
 * and setCallback must be called before start; any failure, including a non-JSON reply, reaches
 * onTextLine as an "Account check failed" line.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

public class DeviceInfoSender extends PanelRequest<DeviceInfoSender.Callback> {
    public interface Callback {
        void onExpireDateReceived(String expireDate);

        void onTextLine(String message);
    }

    public DeviceInfoSender(Context context) {
    }

    @Override
    public void run() {
        try {
            JSONObject answer = new JSONObject(Utils.fetch(url, form));
            if (answer.has("expire_date")) {
                String date = answer.getString("expire_date");
                main.post(() -> callback.onExpireDateReceived(date));
            }
            if (answer.has("message")) {
                String message = answer.getString("message");
                main.post(() -> callback.onTextLine(message));
            }
        } catch (Exception e) {
            main.post(() -> callback.onTextLine("Account check failed: " + e.getMessage()));
        }
    }
}
