package jec.framework.exchange.exception;

/**
 * Thrown when the server refuses the credentials (status 401).
 */
public class AuthenticationException extends ADException {

    public AuthenticationException(String message) {
        super(message);
    }

}
