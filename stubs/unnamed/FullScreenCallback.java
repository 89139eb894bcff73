// Stand-in for the ad service (no ad network here): every load fails, so no ad is shown.
package unnamed;

public abstract class FullScreenCallback {
    public abstract void onAdDismissedFullScreenContent();

    public abstract void onAdFailedToShowFullScreenContent(FullScreenError adError);

    public abstract void onAdShowedFullScreenContent();
}
