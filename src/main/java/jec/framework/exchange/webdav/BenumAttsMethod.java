package jec.framework.exchange.webdav;

import org.apache.webdav.lib.methods.XMLResponseMethodBase;

/**
 * Sends the X-MS-ENUMATTS verb to the given location. The request and the response handling come
 * from the base class.
 */
public class BenumAttsMethod extends XMLResponseMethodBase {


	public BenumAttsMethod(String baseLocation) {
		super(baseLocation);
	}

	/**
	 * Overrides the <code>getName</code> method to return the X-MS-ENUMATTS
	 * method name.
	 * 
	 * @return the X-MS-ENUMATTS method name
	 * 
	 * @see org.apache.webdav.lib.methods.XMLResponseMethodBase#getName()
	 */
	public String getName() {
		return "X-MS-ENUMATTS";
	}

}
