package jec.framework.exchange.methods;

import java.io.IOException;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import jec.utils.AppLogger;

import org.apache.webdav.lib.methods.XMLResponseMethodBase;

/**
 * A PROPPATCH that sets properties in the order they are added. Values and raw fragments are
 * written as given, so callers escape them. The root element declares the prefixes raw fragments
 * may use: D (DAV:), m (httpmail), ex (exchange), x (xml:, for multi-valued x:v lists), ud
 * (user-defined fields) and dt (data types).
 */
public class PropPatchMethod extends XMLResponseMethodBase {

	private static final String NAMESPACES = "xmlns:D=\"DAV:\" xmlns:m=\"urn:schemas:httpmail:\""
			+ " xmlns:ex=\"http://schemas.microsoft.com/exchange/\" xmlns:x=\"xml:\""
			+ " xmlns:ud=\"http://schemas.microsoft.com/mapi/string/{00020329-0000-0000-C000-000000000046}/\""
			+ " xmlns:dt=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\"";

	private String namespaces;
	private StringBuffer properties = new StringBuffer();

	public PropPatchMethod(String url) {
		this(url, NAMESPACES);
	}

	/**
	 * @param namespaces the xmlns declarations of the root element
	 */
	protected PropPatchMethod(String url, String namespaces) {
		super(url);
		this.namespaces = namespaces;
	}

	public String getName() {
		return "PROPPATCH";
	}

	/**
	 * Sets prefix:name in the namespace, declared on the element itself.
	 */
	public void addProperty(String name, String value, String prefix, String namespace) {
		properties.append("<").append(prefix).append(":").append(name).append(" xmlns:").append(prefix)
				.append("=\"").append(namespace).append("\">").append(value).append("</").append(prefix)
				.append(":").append(name).append(">");
	}

	/**
	 * Sets a property given as XML, e.g. "&lt;m:read&gt;1&lt;/m:read&gt;".
	 */
	public void addRawProperty(String xml) {
		properties.append(xml);
	}

	public void addProperty(String xml) {
		addRawProperty(xml);
	}

	public String generateRequestBody() {
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propertyupdate " + namespaces + "><D:set><D:prop>"
				+ properties + "</D:prop></D:set></D:propertyupdate>";
		AppLogger.getLogger().debug(getName() + " body: " + body);
		return body;
	}

	public void addRequestHeaders(HttpState state, HttpConnection conn) throws IOException, HttpException {
		if (getRequestHeader("Content-Type") == null)
			super.setRequestHeader("Content-Type", "text/xml; charset=utf-8");
		super.addRequestHeaders(state, conn);
	}

}
