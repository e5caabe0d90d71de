package jec.framework.exchange.methods;

import org.apache.webdav.lib.methods.MkcolMethod;

/**
 * MKCOL: creates the folder at the URL.
 */
public class MkColMethod extends MkcolMethod {

	public MkColMethod(String url) {
		super(url);
	}

}
