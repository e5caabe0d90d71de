package jec.framework.exchange.exception;

import jec.ExchangeGeneralException;

/**
 * The super class of Exchange Agent exceptions.
 */
public class ADException extends ExchangeGeneralException {

    /**
     * Only a message is carried, because no constructor takes a cause.
     */
    public ADException(String a_sMessage) {
        super(a_sMessage);
    }

}
