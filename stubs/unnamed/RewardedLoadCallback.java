// Stand-in for the ad service (no ad network here): every load fails, so no ad is shown.
package unnamed;

public abstract class RewardedLoadCallback {
    public abstract void onAdFailedToLoad(AdError adError);

    public abstract void onAdLoaded(RewardedAd ad);
}
