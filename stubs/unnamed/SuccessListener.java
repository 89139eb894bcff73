// Stand-in for the app store's services (no store here): no update is available, review is unavailable.
package unnamed;

public interface SuccessListener<T> {
    void onSuccess(T result);
}
