// Stand-in for the app store's services (no store here): no update is available, review is unavailable.
package unnamed;

import android.app.Activity;
import android.content.IntentSender;

public class AppUpdateManager {
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(new AppUpdateInfo(), null);
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, int type, Activity activity, int requestCode) throws IntentSender.SendIntentException {
        return false;
    }

    public Task<Void> completeUpdate() {
        return new Task<>(null, null);
    }
}
