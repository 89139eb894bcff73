// Stand-in for the app store's services (no store here): no update is available, review is unavailable.
package unnamed;

public class ReviewException extends Exception {
    private final int errorCode;

    public ReviewException(int errorCode) {
        super("Review unavailable: " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
