/*
 * Sends a WebDAV BMOVE for one item and reports the outcome as a status code. addRequestHeaders
 * sets the content type, destination, Referer and the overwrite, translate and allow-rename flags
 * before the parent's headers, and generateRequestBody supplies a D:move body naming the source as
 * the target. parseResponse stores the HTTP status and, for 403, 207 and 409, hands the body to
 * parseStatus. parseStatus polls until bytes arrive or the timeout passes, then replaces the code
 * with the one parsed from the a:status element. The timeout and poll interval must be set before
 * the request runs.
 */
package jec.framework.exchange.methods;

import java.io.IOException;
import java.io.InputStream;

import jec.framework.util.XmlNodes;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import jec.utils.AppLogger;
import jec.utils.EncodingUtils;

import org.apache.webdav.lib.methods.XMLResponseMethodBase;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MoveItemMethod extends XMLResponseMethodBase {
	private String source; 
	private String destination;
	private String refererUrl;
	int statusCode;
	/**
	 * With the defaults, the wait loop sleeps 42 times, about 2.1 seconds, before reading anyway:
	 * the check runs after each 50 ms sleep and needs the elapsed count above 2000, which it first
	 * reaches at 2050.
	 */
	private int timeoutSeconds = 2;
	private int pollIntervalMs = 50;

	
	
	public MoveItemMethod(final String _referer, final String sourceURL, final String destURL) {
		super(sourceURL);
		source = sourceURL;
		destination = destURL;
		// A referer base X becomes X/?cmd=contents.
		refererUrl = new StringBuffer().append(_referer).append("/?cmd=contents").toString();
		statusCode = -1;
	}
	
	/* (non-Javadoc)
	 * @see org.apache.webdav.lib.methods.XMLResponseMethodBase#getName()
	 */
	public String getName() {
		return "BMOVE";
	}
	
	
	public String generateRequestBody() {
		StringBuffer buf = new StringBuffer();
		buf.append("<?xml version='1.0'?><D:move xmlns:D='DAV:'><D:target><D:href>")
		.append(source).append("</D:href></D:target></D:move>");
		String xmlString = buf.toString();

		AppLogger.getLogger().debug(new StringBuffer().append("delete xmlString: ").append(xmlString).toString());
		return xmlString;
	}
	

	public void addRequestHeaders(HttpState state, HttpConnection conn)
			throws IOException, HttpException {

		// overriding the parent to provide the content type we actually want.
		if (super.getRequestHeader("Content-Type") == null)
			super.setRequestHeader("Content-Type",
									"text/xml; charset=utf-8"); 
		
		
		
		AppLogger.getLogger().debug(new StringBuffer().append("destination: ").append(destination).toString());
		// setRequestHeader replaces any destination header, while the addRequestHeader calls below
		// append, so running this method twice would repeat Referer and the flags.
		super.setRequestHeader("destination",
								destination);
		AppLogger.getLogger().debug(new StringBuffer().append("Referer: ").append(refererUrl).toString());
		super.addRequestHeader("Referer",
				refererUrl);

		// Per WebDAV, an Overwrite of f asks the server not to replace an item already at the
		// destination.
		super.addRequestHeader("overwrite", "f");
		super.addRequestHeader("translate", "f");
		
		super.addRequestHeader("allow-rename", "t");
		super.addRequestHeaders(state, conn);
		
	}

	public void parseResponse(final InputStream responseStream, HttpState _state, HttpConnection conn)
			throws IOException, HttpException {
		try{
			statusCode = getStatusLine().getStatusCode();
			// Only these three codes have their body parsed; any other status is kept as received.
			if (statusCode == 409 || statusCode == 207 || statusCode==403) {
				parseStatus(responseStream);
			}
		} catch(IOException e){
			e.printStackTrace();
		}
	}
	
	// Waits for the response body and reads the status code from its a:status element;
	// after timeoutSeconds it reads the body all the same.
	private void parseStatus(final InputStream responseStream)
			throws IOException {

		int size = -1;
		int sleepDuration = 0;
		// An available() of 0 means no bytes are buffered yet, not that the body is empty, so the
		// loop sleeps and retries.
		while (responseStream.available() == 0) {
			try {
				Thread.sleep(pollIntervalMs);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			// Past the timeout the body is read and parsed anyway, with the same steps as below,
			// and the method returns.
			if(sleepDuration > timeoutSeconds*1000){
				// The body is read to its end, however many packets it comes in.
				byte[] bytes = responseStream.readAllBytes();
			
				String responseXML = new String(bytes).trim();
				
				AppLogger.getLogger().debug(new StringBuffer().append("responseXML: ").append(responseXML).toString());
				Element root = XmlNodes.parseXml(responseXML);
	
				Node node = XmlNodes.findNode(root, "a:status");
				String statusText = null;
				try {
					AppLogger.getLogger().debug("using jdk1.5 method to get the text from the response.");
					// getTextContent gives the element's text; if it throws, the fallback takes
					// the substring from the start of the opening tag up to the closing tag, so
					// that text still begins with <a:status>.
					statusText = node.getTextContent();
				} catch(Throwable e) {
					//should not interfere with execution if we don't get a better message.
					AppLogger.getLogger().warn(e.getMessage());
					AppLogger.getLogger().warn("using jdk1.5 method failed using 1.4 method.");
					statusText = responseXML.substring(responseXML.lastIndexOf("<a:status>"), responseXML.lastIndexOf("</a:status>"));
				}
				AppLogger.getLogger().debug(new StringBuffer().append("node:").append(statusText).toString());
				statusCode = EncodingUtils.parseStatusCode(statusText);
				AppLogger.getLogger().debug(new StringBuffer().append("code:").append(EncodingUtils.parseStatusCode(statusText)).toString());
				return;
			}
			sleepDuration = sleepDuration + pollIntervalMs;
			AppLogger.getLogger().debug(new StringBuffer().append("sleeping ").append(pollIntervalMs)
					.append("ms wating for response input to be availible.").toString());
			
		}
		// The body is read to its end, not only the bytes available() reports now.
		byte[] bytes = responseStream.readAllBytes();
		size = bytes.length;

		AppLogger.getLogger().debug(new StringBuffer().append("=========== response size: ").append(size)
				.append("================").toString());
	
		String responseXML = new String(bytes);
		

		AppLogger.getLogger().debug(new StringBuffer().append("responseXML: ").append(responseXML).toString());
		Element root = XmlNodes.parseXml(responseXML);

		Node node = XmlNodes.findNode(root, "a:status");
		String statusText = null;
		try {
			AppLogger.getLogger().debug("using jdk1.5 method to get the text from the response.");
			statusText = node.getTextContent();
		} catch(Throwable e) {
			//should not interfere with execution if we don't get a better message.
			AppLogger.getLogger().warn(e.getMessage());
			AppLogger.getLogger().warn("using jdk1.5 method failed using 1.4 method.");
			statusText = responseXML.substring(responseXML.lastIndexOf("<a:status>"), responseXML.lastIndexOf("</a:status>"));
		}
		AppLogger.getLogger().debug(new StringBuffer().append("node:").append(statusText).toString());
		statusCode = EncodingUtils.parseStatusCode(statusText);
		AppLogger.getLogger().debug(new StringBuffer().append("code:").append(EncodingUtils.parseStatusCode(statusText)).toString());

		
	}
	
	public int getStatusCode() {
		return statusCode;
	}
	
	/**
	 * Seconds, compared against the summed poll sleeps; 0 makes the loop read on its second empty
	 * poll.
	 */
	public void setTimeoutSeconds(int newSeconds){
		timeoutSeconds = newSeconds;
	}
	
	/**
	 * With 0, the sleeps add nothing to the elapsed count, so the timeout is never reached and
	 * only arriving bytes end the loop.
	 */
	public void setPollIntervalMs(int pollIntervalMs){this.pollIntervalMs = pollIntervalMs;}
	
	
	/**
	 * Runs the substring fallback on a fixed multistatus sample and prints the code parsed from
	 * it; args is ignored.
	 */
	public static void printSampleStatus (String [] args) {
	
		String statusContent = "<?xml version=\"1.0\"?><a:multistatus xmlns:b=\"http://schemas.microsoft.com/repl/\" xmlns:a=\"DAV:\"><a:response><a:href>http://mail.example/Exchange/demouser/INBOX/2893065.eml</a:href><a:location>http://mail.example/Exchange/demouser/Deleted%20Items/2893065.eml</a:location><a:status>HTTP/1.1 201 Created</a:status><b:resourcetag>rt:f5acb00a38b5064f90af0f3892249396000000034904f5acb00a38b5064f90af0f3892249396000000034b06</b:resourcetag><b:repl-uid>rid:f5acb00a38b5064f90af0f3892249396000000034904</b:repl-uid></a:response></a:multistatus>";
		String codeString = statusContent.substring(statusContent.lastIndexOf("<a:status>"),
		        statusContent.lastIndexOf("</a:status>"));
		int responseCode = EncodingUtils.parseStatusCode(codeString);
		System.out.println(new StringBuffer().append("_responseCode: ").append(responseCode).toString());
	}
}
