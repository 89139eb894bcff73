// Stand-in for the ad service (no ad network here): every load fails, so no ad is shown.
package unnamed;

import android.app.Activity;
import android.content.Context;

public class InterstitialAd {
    public static void load(Context context, String unitId, AdRequest request, InterstitialLoadCallback callback) {
        callback.onAdFailedToLoad(new AdError("No ad network available"));
    }

    public void setFullScreenContentCallback(FullScreenCallback callback) {
    }

    public void show(Activity activity) {
    }
}
