// Stand-in for the app store's services (no store here): no update is available, review is unavailable.
package unnamed;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.model.ReviewErrorCode;

public class ReviewManager {
    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(null, new ReviewException(ReviewErrorCode.PLAY_STORE_NOT_FOUND));
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
        return new Task<>(null, new ReviewException(ReviewErrorCode.PLAY_STORE_NOT_FOUND));
    }
}
