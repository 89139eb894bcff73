package unnamed;

/** What InjectorService tells the screen about the tunnel it runs. */
public interface VpnCallback {
    void startVpnConnection();

    void onProgress(String output);

    void onConnecting();

    void onConnected();

    void onDisconnected();

    void onAuthFailed();

    void onError(String message);
}
