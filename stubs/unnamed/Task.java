// Stand-in for the app store's services (no store here): no update is available, review is unavailable.
package unnamed;

public class Task<T> {
    public interface CompleteListener<T> {
        void onComplete(Task<T> task);
    }

    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * Calls back at once; Play Core's Task calls back later, on the main thread.
     */
    public Task<T> addOnSuccessListener(SuccessListener<T> listener) {
        if (isSuccessful())
            listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnCompleteListener(CompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
