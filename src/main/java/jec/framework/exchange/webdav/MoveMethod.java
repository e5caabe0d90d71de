package jec.framework.exchange.webdav;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import jec.utils.AppLogger;

import org.apache.webdav.lib.methods.XMLResponseMethodBase;

public class MoveMethod extends XMLResponseMethodBase {
	/**
	 * This stays -1 until parseResponse runs.
	 */
	int _responseCode = -1;
    String _itemLocation;
    String _itemDestination;

	public MoveMethod(String baseLocation, String itemLocation, String itemDestination) {
		super(itemLocation);
        _itemLocation = itemLocation;
        _itemDestination = itemDestination;
	}

	/**
	 * Overrides the <code>getName</code> method to return the MOVE method name
	 * from a MOVE method.
	 * 
	 * @return the MOVE method name from a MOVE method
	 * 
	 * @see org.apache.webdav.lib.methods.XMLResponseMethodBase#getName()
	 */
	public String getName() {
		return "MOVE";
	}

	/**
	 * Stores the status code of the response.
	 */
	public void parseResponse(InputStream input, HttpState state,
			HttpConnection conn) throws IOException, HttpException {
				// Only the status line code is kept, and the response body is not read.
				_responseCode = getStatusLine().getStatusCode();
	}

	/**
	 * Gets the status code returned from the request.
	 * 
	 * @return the status code returned from the request
	 */
	public int getStatusCode() {
		return _responseCode;
	}

    public void addRequestHeaders(HttpState state, HttpConnection conn) throws IOException, HttpException {
        // This replaces any Content-Type set earlier, unlike BMoveMethod, which keeps an existing
        // one.
        super.setRequestHeader( "Content-Type", "message/rfc822" );
        
        AppLogger.getLogger().debug("destination: " + _itemDestination);
        super.setRequestHeader("destination", _itemDestination);
        // The custom headers are set before the base class adds its own.
        super.addRequestHeaders(state, conn);
    }
}
