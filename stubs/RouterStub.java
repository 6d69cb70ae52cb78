/*
 * Stand-in for the TP-Link TL-MR3020 router (a device, not here): its web interface as an HTTP server
 * on port 80 of a loopback address. It asks for Basic auth, keeps the 3G modem's state and changes it
 * on connect, disconnect and reboot.
 * Run: java stubs/RouterStub.java 127.0.0.2 admin admin
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Base64;

public class RouterStub implements HttpHandler {
    // codes of the status page: mode 0 none, 1 undefined, 2 2G, 3 3G; modem state 0 unplugged,
    // 1 identifying, 2 identified; connection state 0 disconnected, 1 connecting, 2 connected
    public int mode = 3, modemState = 2, connectionState = 0, signalLevel = 4, reboots = 0;
    public String dnsServer = "127.0.0.1";

    private final String auth;
    private final HttpServer server;

    public RouterStub(String address, String login, String password) throws IOException {
        auth = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes());
        server = HttpServer.create(new InetSocketAddress(address, 80), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        int code = 200;
        String body;
        if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"TP-LINK MR3020\"");
            code = 401;
            body = "401 Unauthorized";
        } else if (path.equals("/userRpm/SysRebootRpm.htm") && query.equals("Reboot=Reboot")) {
            reboots++;
            connectionState = 0;
            body = "<html>Restarting...</html>";
        } else if (path.equals("/userRpm/StatusRpm.htm")) {
            if (query.startsWith("Connect=Connect")) {
                connectionState = 2;
            } else if (query.startsWith("Disconnect=Disconnect")) {
                connectionState = 0;
            }
            body = "<html><script type=\"text/javascript\">\nvar wan3GPara = new Array(\n" + mode + ", " + modemState
                    + ", " + connectionState + ", " + signalLevel + ", \"" + dnsServer + "\",\n0,0 );\n</script></html>";
        } else {
            code = 404;
            body = "404 Not Found";
        }
        byte[] bytes = body.getBytes();
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        new RouterStub(args[0], args[1], args[2]);
        System.out.println("TL-MR3020 stand-in on http://" + args[0] + "/ (login " + args[1] + ")");
    }
}
