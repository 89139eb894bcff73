// Stand-in for the app store's services (no store here): no update is available, review is unavailable.
package unnamed;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;

public class ReviewManager {
    // -1: the store's API is not available on this device.
    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(null, new ReviewException(-1));
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
        return new Task<>(null, new ReviewException(-1));
    }
}
