// Stand-in for the app store's services (no store here): no update is available, review is unavailable.
package unnamed;

import com.google.android.play.core.install.InstallState;

public interface InstallListener {
    void onStateUpdate(InstallState installState);
}
