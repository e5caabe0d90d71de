package jec;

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

    /** A WebDAV connector of this user on this mailbox, built by the factory as a caller does. */
    public static ExchangeConnectorInterface webDav(String user, String mailbox) throws Exception {
        return new ExchangeConnectorFactory().createExchangeConnector(host(), user, PASSWORD, "Exchange", false, mailbox);
    }
}
