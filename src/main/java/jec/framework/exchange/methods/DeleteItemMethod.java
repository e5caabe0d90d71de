package jec.framework.exchange.methods;

import jec.framework.exchange.webdav.DeleteMethod;

/**
 * DELETE of an item or folder; getStatusCode gives the status of the response.
 */
public class DeleteItemMethod extends DeleteMethod {

	public DeleteItemMethod(String url) {
		super(url);
	}

}
