// Stand-in for the app store's services (no store here): no update is available, review is unavailable.
package unnamed;

import android.content.Context;

public class AppUpdateManagerFactory {
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }
}
