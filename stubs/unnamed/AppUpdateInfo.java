// Stand-in for the app store's services (no store here): no update is available, review is unavailable.
package unnamed;

import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {
    public int updateAvailability() {
        return UpdateAvailability.UPDATE_NOT_AVAILABLE;
    }

    public boolean isUpdateTypeAllowed(int type) {
        return false;
    }
}
