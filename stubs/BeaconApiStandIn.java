/*
 * Stand-in for the OrangeBeacon beacon API and the alias service, which can't be reached here.
 * Not the real servers: a small JDK-only program that does their work on loopback, for runs and tries.
 *
 *   java stubs/BeaconApiStandIn.java <port> <definitions.json> [user:pass]
 *
 * GET  /v1/ibeacons/  answers the definitions file, read at each request
 * PUT  /v1/stats?...  answers 200 and prints the event's query
 * GET  /s/alias       answers a new alias
 * With user:pass, /v1/ requests without those Basic credentials get 401 and a Basic challenge.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;

public class BeaconApiStandIn {

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/BeaconApiStandIn.java <port> <definitions.json> [user:pass]");
            System.exit(2);
        }
        Path definitions = Path.of(args[1]);
        String credentials = args.length > 2
                ? "Basic " + Base64.getEncoder().encodeToString(args[2].getBytes(StandardCharsets.UTF_8)) : null;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/v1/", exchange -> {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (credentials != null && !credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                System.out.println("401 " + method + " " + path);
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"beacon API\"");
                answer(exchange, 401, "");
            } else if (method.equals("GET") && path.equals("/v1/ibeacons/")) {
                System.out.println("GET " + path + " (" + exchange.getRequestHeaders().getFirst("User-Agent") + ")");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                answer(exchange, 200, Files.readString(definitions));
            } else if (method.equals("PUT") && path.equals("/v1/stats")) {
                System.out.println("stats: " + exchange.getRequestURI().getRawQuery());
                answer(exchange, 200, "{}");
            } else {
                answer(exchange, 404, "");
            }
        });
        server.createContext("/s/alias", exchange -> {
            String alias = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            System.out.println("alias handed out: " + alias);
            answer(exchange, 200, alias);
        });
        server.start();
        System.out.println("stand-in listening on http://127.0.0.1:" + args[0] + "/ (beacon API under /v1/, alias service at /s/alias)");
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getRequestBody().readAllBytes();
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
