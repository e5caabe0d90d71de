package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Stand-in for Microsoft Exchange (not the real server): its SMTP listener on 127.0.0.1. It takes
 * messages (with or without AUTH PLAIN/LOGIN of an account) and delivers each one to the Inbox of
 * every envelope recipient that has a mailbox here; other recipients are recorded as undelivered.
 */
public class Smtp implements AutoCloseable {

    private final ServerSocket server;
    private final WebDav dav;
    public final int port;

    public Smtp(int port, WebDav dav) throws IOException {
        this.dav = dav;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.port = server.getLocalPort();
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread session = new Thread(() -> session(s), "smtp session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "smtp " + this.port);
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** One connection: the commands of RFC 5321 that clients send, bytes kept as they came (ISO-8859-1). */
    private void session(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = s.getOutputStream();
            say(out, "220 127.0.0.1 stand-in Exchange SMTP ready");
            List<String> recipients = new ArrayList<>();
            for (String line; (line = in.readLine()) != null;) {
                String verb = line.split(" ", 2)[0].toUpperCase(), arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
                switch (verb) {
                    // EHLO offers no STARTTLS here, unlike the default receive connectors of
                    // Exchange, which advertise it.
                    case "EHLO": say(out, "250-127.0.0.1\r\n250-AUTH LOGIN PLAIN\r\n250-8BITMIME\r\n250 OK"); break;
                    case "HELO": say(out, "250 127.0.0.1"); break;
                    case "AUTH": say(out, auth(arg, in, out) ? "235 Authentication successful" : "535 Authentication failed"); break;
                    // The MAIL FROM address is ignored and only the recipient list is reset,
                    // whereas a real SMTP server records the sender as the envelope's
                    // reverse-path.
                    case "MAIL": recipients.clear(); say(out, "250 OK"); break;
                    case "RCPT":
                        recipients.add(arg.replaceFirst("(?i)^TO:\\s*", "").replaceAll("[<>]|\\s.*", ""));
                        say(out, "250 OK");
                        break;
                    case "DATA":
                        if (recipients.isEmpty()) {
                            say(out, "503 No recipients");
                            break;
                        }
                        say(out, "354 End data with <CR><LF>.<CR><LF>");
                        ByteArrayOutputStream message = new ByteArrayOutputStream();
                        String l;
                        while ((l = in.readLine()) != null && !l.equals("."))
                            message.write((l.startsWith(".") ? l.substring(1) : l).concat("\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        if (l == null)
                            return;
                        try {
                            dav.deliver(recipients, message.toByteArray());
                            say(out, "250 OK delivered");
                        } catch (Exception e) {
                            say(out, "554 " + e.toString().replaceAll("\\s+", " "));
                        }
                        recipients.clear();
                        break;
                    case "RSET": recipients.clear(); say(out, "250 OK"); break;
                    case "NOOP": say(out, "250 OK"); break;
                    case "QUIT": say(out, "221 Bye"); return;
                    default: say(out, "502 Command not implemented");
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** AUTH PLAIN [initial response] or AUTH LOGIN, checked against the accounts. */
    private boolean auth(String arg, BufferedReader in, OutputStream out) throws IOException {
        String[] p = arg.split(" ", 2);
        String user, password;
        if (p[0].equalsIgnoreCase("PLAIN")) {
            if (p.length < 2)
                say(out, "334 ");
            String[] fields = decode(p.length > 1 ? p[1] : in.readLine()).split("\0", -1);
            if (fields.length < 3)
                return false;
            user = fields[1];
            password = fields[2];
        } else if (p[0].equalsIgnoreCase("LOGIN")) {
            if (p.length < 2)
                say(out, "334 VXNlcm5hbWU6");
            user = decode(p.length > 1 ? p[1] : in.readLine());
            say(out, "334 UGFzc3dvcmQ6");
            password = decode(in.readLine());
        } else {
            return false;
        }
        synchronized (dav.store) {
            return dav.store.login(user, password) != null;
        }
    }

    private static String decode(String base64) {
        try {
            return new String(Base64.getDecoder().decode(base64 == null ? "" : base64.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static void say(OutputStream out, String reply) throws IOException {
        out.write((reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
