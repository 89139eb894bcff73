// Stand-in for the ad service (no ad network here): every load fails, so no ad is shown.
package unnamed;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
