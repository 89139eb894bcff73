// Stand-in for the app store's services (no store here): no update is available, review is unavailable.
package unnamed;

public class AppUpdateInfo {
    // 1: no update available.
    public int updateAvailability() {
        return 1;
    }

    public boolean isUpdateTypeAllowed(int type) {
        return false;
    }
}
