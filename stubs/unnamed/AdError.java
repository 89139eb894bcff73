// Stand-in for the ad service (no ad network here): every load fails, so no ad is shown.
package unnamed;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
