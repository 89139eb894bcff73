/*
 * Splits OpenVPN profile text into remote servers and all other lines, then builds an OvpnConfig
 * from them. Repeated parse calls add to the same lists. build needs at least one remote and marks
 * each server as proxy-capable when its own protocol, or otherwise the last global proto line,
 * starts with tcp.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class ConfigParser {
    private final List<OvpnServer> servers = new ArrayList<>();
    private final List<String> directives = new ArrayList<>();
    private String proto = "udp";

    public void parse(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            String trimmed = line.trim();
            // A blank line splits into one empty word, so it falls into the else branch and is
            // kept as a directive.
            String[] words = trimmed.split("\\s+");
            if (words[0].equals("remote") && words.length >= 2) {
                OvpnServer server = new OvpnServer();
                server.host = words[1];
                // Port defaults to 1194 when absent; a null protocol means the global proto
                // applies.
                server.port = words.length > 2 ? words[2] : "1194";
                server.proto = words.length > 3 ? words[3] : null;
                servers.add(server);
            } else {
                if (words[0].equals("proto") && words.length > 1)
                    proto = words[1];
                // The untrimmed original line is kept, so generated output keeps indentation;
                // proto lines are stored here too.
                directives.add(line);
            }
        }
        in.close();
    }

    public OvpnConfig build() throws IOException {
        if (servers.isEmpty())
            throw new IOException("profile has no remote");
        OvpnConfig config = new OvpnConfig();
        config.directives.addAll(directives);
        for (OvpnServer server : servers) {
            // Global proto is the last proto line parsed, udp by default; e.g. "remote h 443
            // tcp-client" under "proto udp" still gives true.
            String p = server.proto != null ? server.proto : proto;
            server.httpProxySupported = p.startsWith("tcp");
        }
        config.connections = servers.toArray(new OvpnServer[0]);
        return config;
    }
}
