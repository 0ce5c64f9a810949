// Stand-in for the token server, a sign-in service that is not rebuilt here. It answers each POST
// with a new random token and its lifetime, as JSON {"token": ..., "expiresInSeconds": ...}, and
// refuses other methods with 405. It listens on 127.0.0.1 only.
//
// Run: java stubs/TokenServer.java PORT [EXPIRES_IN_SECONDS]   (default 3600 seconds)

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class TokenServer {

    /** Starts the server on the port (0 picks a free one); stop it with {@code stop(0)}. */
    public static HttpServer start(int port, long expiresInSeconds) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else {
                byte[] body = ("{\"token\":\"" + UUID.randomUUID() + "\",\"expiresInSeconds\":" + expiresInSeconds + "}")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? Long.parseLong(args[1]) : 3600);
        System.out.println("Token server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
