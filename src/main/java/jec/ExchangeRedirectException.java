package jec;

import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.URIException;

/**
 * Thrown when the server redirects a request and the new location could not be followed; it
 * carries that location.
 */
public class ExchangeRedirectException extends ExchangeGeneralException {

    private String newUrl;

    public ExchangeRedirectException(String message, String newUrl) {
        super(message);
        this.newUrl = newUrl;
    }

    /**
     * The location as given, surrounding blanks removed.
     */
    public HttpURL getNewURL() throws URIException {
        return new HttpURL(newUrl.trim());
    }

}
