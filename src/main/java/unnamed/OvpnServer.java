/*
 * Data for one remote entry; a null proto means the profile's global protocol applies.
 */
package unnamed;

public class OvpnServer {
    public String host;
    public String port;
    public String proto;
    public boolean httpProxySupported;
    public String extraOptions;
}
