/*
 * Holds only a callback interface with a single cancel notification.
 */
package unnamed;

public class DialogListener {
    public interface Callback {
        void onCancel();
    }
}
