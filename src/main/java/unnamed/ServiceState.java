package unnamed;

/** Present while the app's process is up and gathering logs (set by OpenVPNApplication). */
public class ServiceState {
    private static ServiceState instance;

    public static ServiceState getInstance() {
        return instance;
    }

    public static void init() {
        instance = new ServiceState();
    }
}
