// A stand-in for the app's backend, for local runs and tests: the REST API under api/v1 and the WebSocket relay at
// api/v1/ws, over TLS on one port. It does the real work with the real rules (e-mail codes, accounts, identity proofs,
// pre-keys, contacts, blocks, presence, groups, communities, media, elite orders, reports), kept in memory; media
// bytes go to the data folder, and mail to <data>/outbox.log. README.md, "Local server", tells how to start it and
// lists the frames.
package com.zenrovex.letstalkh.server;

import static com.zenrovex.letstalkh.server.Http.fail;
import static com.zenrovex.letstalkh.server.Http.obj;

import com.zenrovex.letstalkh.server.Store.User;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

/** Starts the server: LocalServer [--host 127.0.0.1] [--port 8443] [--data DIR] [--keystore FILE] [--admin-secret S] [--ice URL]... [--android-release JSON] */
public final class LocalServer {
    private LocalServer() {}

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        List<String> ice = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--") || i + 1 >= args.length) {
                System.err.println("usage: LocalServer [--host 127.0.0.1] [--port 8443] [--data DIR] [--keystore FILE.p12]"
                        + " [--keystore-password changeit] [--admin-secret SECRET] [--ice stun:HOST:PORT]... [--android-release JSON]");
                System.exit(2);
            }
            if (args[i].equals("--ice")) ice.add(args[++i]);
            else options.put(args[i].substring(2), args[++i]);
        }
        String host = options.getOrDefault("host", "127.0.0.1");
        int port = Integer.parseInt(options.getOrDefault("port", "8443"));
        Path data = Files.createDirectories(Path.of(options.getOrDefault("data", "/tmp/letstalkh-server")).toAbsolutePath());
        Server server = start(host, port, data, options.get("keystore"), options.getOrDefault("keystore-password", "changeit"),
                options.get("admin-secret"), ice, options.get("android-release"));
        System.out.println("LetsTalkh local server: https://" + host + ":" + port + "/  (WebSocket wss://" + host + ":" + port
                + "/api/v1/ws)");
        System.out.println("Outbox (mail stand-in): " + data.resolve("outbox.log"));
        server.join();
    }

    static Server start(String host, int port, Path data, String keystore, String password, String adminSecret,
                        List<String> ice, String androidRelease) throws Exception {
        Store store = new Store(data);
        Path outbox = data.resolve("outbox.log");
        Accounts accounts = new Accounts(store, outbox, ice, androidRelease);
        Relay relay = new Relay(store);
        Media media = new Media(store);
        Http http = new Http(store, Media.MAX_BYTES + (1 << 20));
        accounts.routes(http);
        Social social = new Social(store, accounts, relay);
        social.routes(http);
        new Communities(store, social).routes(http);
        media.routes(http);
        if (adminSecret != null) adminRoutes(http, store, accounts, adminSecret);

        Server server = new Server();
        SslContextFactory.Server tls = new SslContextFactory.Server();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = keystore != null ? Files.newInputStream(Path.of(keystore))
                : LocalServer.class.getResourceAsStream("/localhost.p12")) {
            if (in == null) throw new IllegalStateException("No key store: build the module (mvn -pl stubs/server compile) or pass --keystore");
            keys.load(in, password.toCharArray());
        }
        tls.setKeyStore(keys);
        tls.setKeyStorePassword(password);
        HttpConfiguration config = new HttpConfiguration();
        config.addCustomizer(new SecureRequestCustomizer(false));
        ServerConnector connector = new ServerConnector(server, tls, new HttpConnectionFactory(config));
        connector.setHost(host);
        connector.setPort(port);
        server.addConnector(connector);

        WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(server, container -> {
            container.setIdleTimeout(Duration.ofMinutes(10));
            container.setMaxTextMessageSize(1 << 20);
            container.addMapping("/api/v1/ws", (request, response, callback) -> {
                User user;
                synchronized (store) {
                    user = store.userForToken(request.getHeaders().get(HttpHeader.AUTHORIZATION));
                }
                if (user != null && !user.deleted) return relay.endpoint(user);
                response.setStatus(401);
                response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json");
                response.write(true, ByteBuffer.wrap(Http.GSON.toJson(obj("error", "Sign in again", "code", "unauthorized"))
                        .getBytes(StandardCharsets.UTF_8)), callback);
                return null;
            });
        });
        ws.setHandler(http);
        server.setHandler(ws);
        server.start();

        ScheduledExecutorService sweeper = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "sweeper");
            t.setDaemon(true);
            return t;
        });
        sweeper.scheduleWithFixedDelay(() -> {
            synchronized (store) {
                long now = System.currentTimeMillis();
                store.otps.values().removeIf(o -> o.expiresAt() < now);
                store.challenges.values().removeIf(c -> c.expiresAt() < now);
                store.verifications.values().removeIf(v -> v.expiresAt() < now);
                relay.sweep();
                try {
                    media.sweep();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1, 1, TimeUnit.MINUTES);
        return server;
    }

    /**
     * Admin calls for tests only: from a loopback address with the secret given at start (X-Admin-Secret). They do
     * what no app call may: mark an elite order paid, or put a wipe on an account's devices.
     */
    private static void adminRoutes(Http http, Store store, Accounts accounts, String secret) {
        Http.Action check = x -> {
            String given = x.header("X-Admin-Secret");
            if (!InetAddress.getByName(Request.getRemoteAddr(x.request)).isLoopbackAddress() || given == null
                    || !MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8), secret.getBytes(StandardCharsets.UTF_8)))
                throw fail(403, "forbidden", "Admin only");
        };
        http.on("POST", "/admin/orders/{id}/paid", x -> {
            check.run(x);
            if (!accounts.markPaid(x.param("id"))) throw fail(404, "not_found", "No such order");
            x.empty(204);
        });
        http.on("POST", "/admin/users/{pin}/wipe", x -> {
            check.run(x);
            store.byPin(x.param("pin")).wipePending = true;
            x.empty(204);
        });
    }
}
