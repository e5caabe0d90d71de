package jec;

/**
 * Builds WebDAV connectors. The prefix is the virtual directory of the mailboxes, e.g. "Exchange".
 */
public class ExchangeConnectorFactory {

    public ExchangeConnectorInterface createExchangeConnector(String host, String username,
            String password, String prefix, boolean useSsl, String mailbox) {
        return new ExchangeConnector(host, username, password, prefix, useSsl, mailbox, false);
    }

}
