/*
 * Turns stored directives and servers back into profile text: a comment line with the app's
 * package name, every directive in order, an auth-user-pass line when requested and not already
 * present, then one remote line per server followed by its extra options.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class OvpnConfig {
    public String name;
    public OvpnServer[] connections;
    public final List<String> directives = new ArrayList<>();

    public String generate(Context context, boolean userAuth) {
        StringBuilder out = new StringBuilder();
        out.append("# ").append(context.getPackageName()).append('\n');
        boolean hasAuth = false;
        for (String line : directives) {
            hasAuth |= line.startsWith("auth-user-pass");
            out.append(line).append('\n');
        }
        if (userAuth && !hasAuth)
            out.append("auth-user-pass\n");
        // connections must be set first, e.g. by ConfigParser.build; host h, port 443 and proto
        // tcp give "remote h 443 tcp".
        for (OvpnServer server : connections) {
            out.append("remote ").append(server.host).append(' ').append(server.port);
            if (server.proto != null)
                out.append(' ').append(server.proto);
            out.append('\n');
            if (server.extraOptions != null)
                out.append(server.extraOptions).append('\n');
        }
        return out.toString();
    }
}
