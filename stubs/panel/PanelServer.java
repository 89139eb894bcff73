// Stand-in for the app maker's panel, which can't be had (see README): a small HTTP server on
// 127.0.0.1 that answers from the files it is given. GET /config.json serves the newest config;
// POST /user with the form username=..&password=..&device=..&model=.. looks the account up in the users file
// (lines "username password yyyy-MM-dd hh:mm:ss") and answers {"expire_date": ...} or a message.
// Run: java -cp target/classes panel.PanelServer PORT CONFIG_FILE USERS_FILE
package panel;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PanelServer extends Thread {
    private final ServerSocket server;
    private final File config, users;

    public PanelServer(int port, File config, File users) throws Exception {
        super("panel");
        this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.config = config;
        this.users = users;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws Exception {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                String request = in.readLine();
                String path = request == null ? "" : request.split(" ")[1];
                int length = 0;
                for (String line; (line = in.readLine()) != null && !line.isEmpty(); )
                    if (line.toLowerCase().startsWith("content-length:"))
                        length = Integer.parseInt(line.substring(15).trim());
                char[] form = new char[length];
                for (int n = 0, r; n < length && (r = in.read(form, n, length - n)) > 0; n += r) ;
                String body;
                int code = 200;
                if (path.equals("/config.json")) {
                    body = new String(Files.readAllBytes(config.toPath()), "UTF-8");
                } else if (path.equals("/user")) {
                    body = account(query(new String(form)));
                } else {
                    code = 404;
                    body = "{\"message\":\"Not found\"}";
                }
                byte[] bytes = body.getBytes("UTF-8");
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: application/json\r\nContent-Length: "
                        + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                out.write(bytes);
            } catch (Exception ignored) {
            }
        }
    }

    private static Map<String, String> query(String q) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private String account(Map<String, String> q) throws Exception {
        for (String line : Files.readAllLines(users.toPath())) {
            // the password is what lies between the username and the date, spaces included
            String[] f = line.trim().split(" ");
            int n = f.length;
            if (n >= 4 && f[0].equals(q.get("username")))
                return String.join(" ", Arrays.copyOfRange(f, 1, n - 2)).equals(q.get("password"))
                        ? "{\"expire_date\":\"" + f[n - 2] + " " + f[n - 1] + "\"}" : "{\"message\":\"Wrong password\"}";
        }
        return "{\"message\":\"Unknown user\"}";
    }

    public static void main(String[] args) throws Exception {
        PanelServer panel = new PanelServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("Panel on http://127.0.0.1:" + panel.getPort() + "/");
        panel.run();
    }
}
