// Stand-in for the ad service (no ad network here): every load fails, so no ad is shown.
package unnamed;

public interface RewardItem {
    String getType();

    int getAmount();
}
