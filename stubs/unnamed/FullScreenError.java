// Stand-in for the ad service (no ad network here): every load fails, so no ad is shown.
package unnamed;

public class FullScreenError extends AdError {
    public FullScreenError(String message) {
        super(message);
    }
}
