package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Sends the account and device to the panel; the answer is JSON with "expire_date"
 * ("yyyy-MM-dd hh:mm:ss", or "none") and/or a "message" for the user.
 */
public class DeviceInfoSender extends Thread {
    public interface Callback {
        void onExpireDateReceived(String expireDate);

        void onTextLine(String message);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private String url;
    private Callback callback;

    public DeviceInfoSender(Context context) {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            JSONObject answer = new JSONObject(Utils.fetch(url));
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
