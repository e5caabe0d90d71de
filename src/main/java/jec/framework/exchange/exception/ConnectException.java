package jec.framework.exchange.exception;

/**
 * Thrown when the server does not have the requested page (status 404).
 */
public class ConnectException extends ADException {

    public ConnectException(String message) {
        super(message);
    }

}
