package jec.framework.exchange.methods;

/**
 * A PROPPATCH of named properties and XML fragments (see PropPatchMethod).
 */
public class ExchangePropPatchMethod extends PropPatchMethod {

	public ExchangePropPatchMethod(String url) {
		super(url);
	}

	public void addRawXml(String xml) {
		addRawProperty(xml);
	}

}
