/*
 * Holds one process-wide ServiceState that is null until init() creates it; each init() call
 * replaces it.
 */
package unnamed;

public class ServiceState {
    private static ServiceState instance;

    public static ServiceState getInstance() {
        return instance;
    }

    public static void init() {
        instance = new ServiceState();
    }
}
