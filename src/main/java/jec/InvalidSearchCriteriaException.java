package jec;

/**
 * Thrown when a search pattern of EventSearchCriteria is not a valid regular expression.
 */
public class InvalidSearchCriteriaException extends ExchangeGeneralException {

    public InvalidSearchCriteriaException(String message) {
        super(message);
    }

}
