package jec;

/**
 * Thrown when a successful (200) reply lacks what the call needs, such as the new item id.
 */
public class InternalException extends ExchangeGeneralException {

    public InternalException(String message) {
        super(message);
    }

}
