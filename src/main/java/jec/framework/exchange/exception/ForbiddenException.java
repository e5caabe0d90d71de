package jec.framework.exchange.exception;

/**
 * Exception class which is thrown when the exchange
 * agent gets a forbidden message from the exchange server.
 */
public class ForbiddenException extends ADException {

    /**
     * Only the message is passed up, and no cause is kept.
     */
    public ForbiddenException(String message) {
        super(message);
    }

}
