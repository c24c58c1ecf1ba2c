package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/** The reward network's endpoints. */
final class RewardEndpoints {

    private RewardEndpoints() {
    }

    static void handle(HttpExchange ex) throws IOException {
        Http.send(ex, 404, "text/plain", "no such endpoint: " + ex.getRequestURI().getPath());
    }
}
