// Stand-in for the app store's services (no store here): no update is available, review is unavailable.
package unnamed;

import android.content.Context;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
