package jec;

/**
 * Connection settings shared by the connector facades. Both subclasses pass their seven
 * constructor arguments through in this order: (host, username, password, prefix, useSsl,
 * mailbox, flag).
 */
public abstract class ExchangeBaseConnector {

    /** (useSsl ? "https" : "http") + "://" + host + "/", e.g. "https://mail.example.com/". */
    protected String _url;
    /** The host as given, possibly with a port ("127.0.0.1:8080"). */
    protected String _exchangeHost;
    protected String _username;
    protected String _password;
    protected String _prefix;
    protected boolean _useSSL;
    protected String _mailbox;
    /** Null until setDomain is called. */
    protected String _domain = null;

    // EWS distinguished folder names, used when no folder is set
    protected String _calendarFolderName = "calendar";
    protected String _contactsFolderName = "contacts";
    protected String _tasksFolderName = "tasks";

    // WebDAV (ExchangeConnector) only: the mail folder, and the time zone of calendar dates (an id
    // such as "GMT+02:00"; null leaves dates as they are)
    protected String _inboxFolderName = "Inbox";
    protected String _timeZone = null;

    /**
     * The flag is the subclass's own switch and is not kept here.
     */
    public ExchangeBaseConnector(String host, String username, String password, String prefix,
                                 boolean useSsl, String mailbox, boolean flag) {
        _url = (useSsl ? "https" : "http") + "://" + host + "/";
        _exchangeHost = host;
        _username = username;
        _password = password;
        _prefix = prefix;
        _useSSL = useSsl;
        _mailbox = mailbox;
    }

}
