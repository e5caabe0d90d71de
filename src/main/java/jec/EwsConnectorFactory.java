/*
 * Creates EWSConnector instances behind EWSConnectorInterface, with the flag defaulting to false.
 */
package jec;

/**
 * Builds EWS connectors. The prefix is the application name, e.g. "Exchange".
 */
public class EwsConnectorFactory {

    public EWSConnectorInterface createConnector(String host, String username, String password,
            String prefix, boolean useSsl, String mailbox, boolean flag) {
        return new EWSConnector(host, username, password, prefix, useSsl, mailbox, flag);
    }

    public EWSConnectorInterface createConnector(String host, String username, String password,
            String prefix, boolean useSsl, String mailbox) {
        // Passing false here gives the same result as calling the seven-argument form with false.
        return createConnector(host, username, password, prefix, useSsl, mailbox, false);
    }

}
