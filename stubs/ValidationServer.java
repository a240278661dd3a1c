// The validation server's stand-in: a plain replacement for the real server, which is not rebuilt
// here. The server's answer is a licence and expiry check, so this stand-in always refuses: it
// prints each request's method, path with query and User-Agent, and answers 401 with an
// AuthenticateResponse error body.
// Run: java stubs/ValidationServer.java PORT   (listens on 127.0.0.1 only)

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ValidationServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " User-Agent: " + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = "{\"error\":{\"errorCode\":\"401\",\"message\":\"Plugin not allowed for this session\"}}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Validation server stand-in refusing every request on http://127.0.0.1:" + port + "/");
    }
}
