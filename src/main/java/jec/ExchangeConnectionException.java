package jec;

/**
 * Thrown when the server cannot be reached; the message names the host.
 */
public class ExchangeConnectionException extends ExchangeGeneralException {

    public ExchangeConnectionException(String message) {
        super(message);
    }

}
