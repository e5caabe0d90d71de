package jec.framework.exchange.methods;

/**
 * A PROPPATCH of properties given as XML. The root declares the prefixes of task items: g (DAV:),
 * e (exchange), mail (httpmail), mapi, h (task property set), i (common property set), t
 * (exchange tasks), header (mailheader), dt (data types) and x (xml:).
 */
public class XmlPropPatchMethod extends PropPatchMethod {

	public XmlPropPatchMethod(String url) {
		super(url, "xmlns:D=\"DAV:\" xmlns:g=\"DAV:\" xmlns:e=\"http://schemas.microsoft.com/exchange/\""
				+ " xmlns:mail=\"urn:schemas:httpmail:\" xmlns:mapi=\"http://schemas.microsoft.com/mapi/\""
				+ " xmlns:h=\"http://schemas.microsoft.com/mapi/id/{00062003-0000-0000-C000-000000000046}/\""
				+ " xmlns:i=\"http://schemas.microsoft.com/mapi/id/{00062008-0000-0000-C000-000000000046}/\""
				+ " xmlns:t=\"http://schemas.microsoft.com/exchange/tasks/\" xmlns:header=\"urn:schemas:mailheader:\""
				+ " xmlns:dt=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\" xmlns:x=\"xml:\"");
	}

	public void addXml(String xml) {
		addRawProperty(xml);
	}

}
