package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import standin.Store.Mailbox;

/**
 * Stand-in for Microsoft Exchange (not the real server), which cannot be had here: one small
 * program on 127.0.0.1 that serves EWS and WebDAV over HTTP and HTTPS, and SMTP, from an in-memory store. Sign-in is
 * not rebuilt: the accounts come from the arguments and requests carry them as Basic credentials.
 *
 * Arguments: --http PORT --https PORT --smtp PORT --domain DOMAIN user:password ... (a port of 0 picks a
 * free one; a missing port leaves that listener out).
 */
public class StandInExchange {

    public final Store store;
    private final Ews ews;
    public final WebDav webDav;
    private final List<AutoCloseable> listeners = new ArrayList<>();
    public int httpPort = -1, httpsPort = -1, smtpPort = -1;

    public StandInExchange(String domain, List<String> accounts) {
        store = new Store(domain, accounts);
        ews = new Ews(store);
        webDav = new WebDav(store);
    }

    public static void main(String[] args) throws Exception {
        String domain = "domain1.com";
        Integer http = null, https = null, smtp = null;
        List<String> accounts = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--http": http = Integer.parseInt(args[++i]); break;
                case "--https": https = Integer.parseInt(args[++i]); break;
                case "--smtp": smtp = Integer.parseInt(args[++i]); break;
                case "--domain": domain = args[++i]; break;
                default: accounts.add(args[i]);
            }
        }
        StandInExchange server = new StandInExchange(domain, accounts);
        server.start(http, https, smtp);
        System.out.println("Stand-in Exchange on 127.0.0.1: http " + server.httpPort + ", https " + server.httpsPort
                + ", smtp " + server.smtpPort
                + ", domain " + domain + ", accounts " + server.store.mailboxes.keySet());
    }

    /** Starts the listeners whose port is not null. */
    public void start(Integer http, Integer https) throws Exception {
        start(http, https, null);
    }

    /** Starts the listeners whose port is not null, SMTP included. */
    public void start(Integer http, Integer https, Integer smtp) throws Exception {
        // The JDK server closes a finished connection once 200 sit idle (clients here never close
        // theirs), and a client answering a 401 challenge on it then fails.
        System.getProperties().putIfAbsent("sun.net.httpserver.maxIdleConnections", "100000");
        if (smtp != null) {
            Smtp listener = new Smtp(smtp, webDav);
            smtpPort = listener.port;
            listeners.add(listener);
        }
        if (http != null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", http), 50);
            httpPort = serve(server);
        }
        if (https != null) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", https), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            httpsPort = serve(server);
        }
    }

    private int serve(HttpServer server) {
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        listeners.add(() -> server.stop(0));
        return server.getAddress().getPort();
    }

    public void stop() throws Exception {
        for (AutoCloseable listener : listeners)
            listener.close();
    }

    /** The self-signed key kept beside this file (stubs/standin.p12, password changeit). */
    private static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/standin.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            String path = x.getRequestURI().getPath();
            if (ScriptHost.handle(x, path, body))
                return;
            Mailbox user = login(x.getRequestHeaders().getFirst("Authorization"));
            if (webDav.handle(x, body, user))
                return;
            if (user == null) {
                challenge(x, store);
            } else if (path.toLowerCase().startsWith("/ews/") && x.getRequestMethod().equals("POST")) {
                String answer;
                try {
                    answer = ews.handle(body, user);
                } catch (RuntimeException e) {
                    reply(x, 500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                            + "<faultcode>s:Client</faultcode>" + Xml.el("faultstring", e.toString())
                            + "</s:Fault></s:Body></s:Envelope>");
                    return;
                }
                reply(x, 200, "text/xml; charset=utf-8", answer);
            } else {
                reply(x, 404, "text/plain", "404 Not Found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(x, 500, "text/plain", e.toString());
        }
    }

    /** The mailbox whose Basic credentials the header carries, or null. */
    private Mailbox login(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic "))
            return null;
        String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        if (colon < 0)
            return null;
        synchronized (store) {
            return store.login(pair.substring(0, colon), pair.substring(colon + 1));
        }
    }

    /** 401 with a Basic challenge: sign-in is Basic only. */
    static void challenge(HttpExchange x, Store store) throws IOException {
        x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + store.domain + "\"");
        reply(x, 401, "text/plain", "401 Unauthorized");
    }

    static void reply(HttpExchange x, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }
}
