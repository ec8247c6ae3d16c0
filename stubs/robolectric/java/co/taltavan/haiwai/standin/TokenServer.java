/*
 * Stand-in for the vendor's token server, the sign-in service that HttpRequester.requestToken
 * posts the device serial to (a service that can't be had here). It listens on 127.0.0.1 only.
 * POST /token with the form field "serial": a non-empty serial gets {"ok":true,"token":<fresh>,
 * "expires_time":<epoch seconds, two hours on>}, an empty one {"ok":false,"msg":...}. setMode
 * makes it refuse every serial (ok:false) or answer text that is not JSON, for the error paths.
 */
package co.taltavan.haiwai.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class TokenServer implements AutoCloseable {

    public enum Mode { ANSWER, REFUSE, NOT_JSON }

    private static final long LIFETIME_SECONDS = 2 * 60 * 60;

    private final HttpServer server;
    private volatile Mode mode = Mode.ANSWER;

    private TokenServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on a free port of 127.0.0.1. */
    public static TokenServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        TokenServer tokenServer = new TokenServer(http);
        http.createContext("/token", tokenServer::handle);
        http.start();
        return tokenServer;
    }

    /** The server's address, as the welrarex.token.server setting takes it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String serial = "";
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            if (pair.startsWith("serial=")) {
                serial = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
            }
        }
        Mode mode = this.mode;
        String reply;
        if (mode == Mode.NOT_JSON) {
            reply = "<html><body>token service unavailable</body></html>";
        } else if (mode == Mode.REFUSE) {
            reply = "{\"ok\":false,\"msg\":\"device not registered\"}";
        } else if (serial.isEmpty()) {
            reply = "{\"ok\":false,\"msg\":\"serial is empty\"}";
        } else {
            long expires = System.currentTimeMillis() / 1000 + LIFETIME_SECONDS;
            reply = "{\"ok\":true,\"token\":\"" + UUID.randomUUID() + "\",\"expires_time\":" + expires + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                mode == Mode.NOT_JSON ? "text/html" : "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
