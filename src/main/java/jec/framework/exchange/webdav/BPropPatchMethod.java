package jec.framework.exchange.webdav;

import jec.framework.exchange.methods.PropPatchMethod;

/**
 * A BPROPPATCH of one item: sent to the item's URL, which the body also names as its target, like
 * BMoveMethod. An item that does not exist yet is created.
 */
public class BPropPatchMethod extends PropPatchMethod {

	private String itemLocation;

	public BPropPatchMethod(String itemLocation) {
		super(itemLocation);
		this.itemLocation = itemLocation;
	}

	public String getName() {
		return "BPROPPATCH";
	}

	/**
	 * Same as PropPatchMethod.addProperty.
	 */
	public void addPropertyToSet(String name, String value, String abbrev, String namespace) {
		addProperty(name, value, abbrev, namespace);
	}

	/**
	 * Adds XML that declares its own prefixes.
	 */
	public void addXmlElementToSet(String xml) {
		addRawProperty(xml);
	}

	public String generateRequestBody() {
		String body = super.generateRequestBody();
		int set = body.indexOf("<D:set>");
		return body.substring(0, set) + "<D:target><D:href>" + itemLocation + "</D:href></D:target>" + body.substring(set);
	}

}
