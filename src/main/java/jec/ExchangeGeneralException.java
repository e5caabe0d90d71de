package jec;

/**
 * Checked root of the library's exceptions. Only a message is carried.
 */
public class ExchangeGeneralException extends Exception {

    public ExchangeGeneralException(String message) {
        super(message);
    }

}
