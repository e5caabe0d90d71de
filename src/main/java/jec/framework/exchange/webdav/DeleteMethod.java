package jec.framework.exchange.webdav;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;

import org.apache.webdav.lib.methods.XMLResponseMethodBase;

public class DeleteMethod extends XMLResponseMethodBase {
	/**
	 * This stays -1 until parseResponse runs.
	 */
	int _responseCode = -1;

	public DeleteMethod(String uri) {
		super(uri);
	}

	/**
	 * Overrides the <code>getName</code> method to return the DELETE method
	 * name from a DELETE method.
	 * 
	 * @return the DELETE method name from a DELETE method
	 * 
	 * @see org.apache.webdav.lib.methods.XMLResponseMethodBase#getName()
	 */
	public String getName() {
		return "DELETE";
	}

	/**
	 * Stores the status code of the response.
	 */
	public void parseResponse(InputStream input, HttpState state,
			HttpConnection conn) throws IOException, HttpException {
				// Only the status line code is kept, and the response body is never read here.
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


}
