/*
 * Events a VPN screen receives: a request to start, progress text and each connection outcome.
 */
package unnamed;

public interface VpnCallback {
    void startVpnConnection();

    void onProgress(String output);

    void onConnecting();

    void onConnected();

    void onDisconnected();

    void onAuthFailed();

    void onError(String message);
}
