package jec;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import standin.StandInExchange;

/**
 * The one stand-in Exchange of a test run, started in-process on free ports (HTTP and SMTP) with
 * the accounts test1, test2 and test3 of domain1.com, and the connectors a caller would build
 * against it.
 */
public final class StandIn {

    public static final String PASSWORD = "secret";
    private static StandInExchange server;

    private StandIn() {
    }

    public static synchronized StandInExchange server() throws Exception {
        if (server == null) {
            server = new StandInExchange("domain1.com", Arrays.asList("test1:" + PASSWORD, "test2:" + PASSWORD, "test3:" + PASSWORD));
            server.start(0, null, 0);
        }
        return server;
    }

    public static String host() throws Exception {
        return "127.0.0.1:" + server().httpPort;
    }

    /** An EWS connector of this user on this mailbox, built by the factory as a caller does. */
    public static EWSConnectorInterface ews(String user, String mailbox) throws Exception {
        return new EwsConnectorFactory().createConnector(host(), user, PASSWORD, "Exchange", false, mailbox, false);
    }

    /** Another stand-in, on HTTPS only, with the demos' account test1 and this password. */
    public static StandInExchange https(String password) throws Exception {
        StandInExchange demo = new StandInExchange("domain1.com", Arrays.asList("test1:" + password));
        demo.start(null, 0);
        return demo;
    }

    public interface Main {
        void run() throws Exception;
    }

    /** What a program's main (or a static example) prints. */
    public static String run(Main main) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString().trim();
    }

    /** A WebDAV connector of this user on this mailbox, built by the factory as a caller does. */
    public static ExchangeConnectorInterface webDav(String user, String mailbox) throws Exception {
        return new ExchangeConnectorFactory().createExchangeConnector(host(), user, PASSWORD, "Exchange", false, mailbox);
    }
}
