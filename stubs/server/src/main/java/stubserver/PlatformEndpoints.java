package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/** The social platform's endpoints. */
final class PlatformEndpoints {

    private PlatformEndpoints() {
    }

    static void handle(HttpExchange ex) throws IOException {
        Http.send(ex, 404, "text/plain", "no such endpoint: " + ex.getRequestURI().getPath());
    }
}
