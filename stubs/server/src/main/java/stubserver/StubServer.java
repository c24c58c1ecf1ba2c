// Part of the stand-in server (stubs/server) for the social platform and the reward network, which can't be had.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers that can't be had: the social platform ({@link PlatformEndpoints}) and
 * the reward network ({@link RewardEndpoints}), told apart by the Host header. It listens on 80 and
 * 443, as the code's URLs carry no port; the hostnames reach it through a JVM hosts file, and its
 * self-signed certificate (stub.keystore) is trusted through javax.net.ssl.trustStore.
 */
public final class StubServer {

    private static boolean started;

    private StubServer() {
    }

    /** Starts the server once in this JVM; a port already bound is taken as a server already running. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            for (HttpServer server : new HttpServer[] {http, https}) {
                server.createContext("/", StubServer::dispatch);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
            }
        } catch (BindException e) {
            System.err.println("stub server: ports in use, taken as already running");
        }
        started = true;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "stubs/server/target/stub.jks"))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        try {
            String host = Http.host(ex);
            if (host.endsWith("reward-sdk.example") || host.equals(RewardEndpoints.APP_HOST)) {
                RewardEndpoints.handle(ex);
            } else {
                PlatformEndpoints.handle(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Http.send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server listening on 80 and 443");
        Thread.currentThread().join();
    }
}
