package jec.framework.exchange.webdav;

import java.io.IOException;
import java.io.InputStream;

import jec.framework.util.StringUtil;
import jec.framework.util.XMLUtils;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import jec.utils.AppLogger;

import org.apache.webdav.lib.methods.XMLResponseMethodBase;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A move done with the BMOVE method. On a 207 multi-status, 409 or 403
 * response the status code is read from the XML returned and becomes the
 * status code of this method.
 */
public class BMoveMethod extends XMLResponseMethodBase {
    private String _itemLocation;

    private String _itemDestination;

    private String _referer;

    /**
     * This stays -1 until a response is parsed. After that it holds the status line code, which is
     * replaced by the XML a:status code for 207, 409 and 403.
     */
    int _responseCode;

    /**
     * With the defaults the body is checked every 50 ms. The fallback branch runs only once the
     * counted wait exceeds 2000 ms, on the 42nd check, about 2.1 s in.
     */
    private int _responseTimeWaitSec = 2;

    private int _responseTimeWaitStepIntervalsMS = 50;

    public BMoveMethod(String baseLocation, String itemLocation, String itemDestination) {
        // The request URI is the item being moved, while the destination goes in a header.
        super(itemLocation);

        _itemLocation = itemLocation;
        _itemDestination = itemDestination;
        // The Referer is built from the base location, not the item: a base of "/a" gives
        // "/a/?cmd=contents".
        _referer = baseLocation + "/?cmd=contents";
        _responseCode = -1;
    }

    /**
     * Overrides the <code>getName</code> method to return the BMOVE method
     * name.
     * 
     * @return the BMOVE method name
     * 
     * @see org.apache.webdav.lib.methods.XMLResponseMethodBase#getName()
     */
    public String getName() {
        return "BMOVE";
    }

    /**
     * This method is implemented to make a BMOVE request.
     * 
     * @return the XML as a string.
     * 
     * @see org.apache.webdav.lib.methods.XMLResponseMethodBase#generateRequestBody()
     */
    public String generateRequestBody() {
        String xmlString = "<?xml version='1.0'?><D:move xmlns:D='DAV:'><D:target><D:href>" + _itemLocation
                + "</D:href></D:target></D:move>";
        AppLogger.getLogger().debug("delete xmlString: " + xmlString);

        return xmlString;
    }

    /**
     * Adds the content type, destination, referer, overwrite, translate and
     * allow-rename headers to the request.
     * 
     * @param state The HttpState.
     * @param conn The HttpConnection.
     * @exception IOException When there is a IO problem.
     * @exception HttpException When there is a general Http problem.
     */
    public void addRequestHeaders(HttpState state, HttpConnection conn) throws IOException, HttpException {
        // A Content-Type that was already set is kept, and only a missing one gets the XML
        // default.
        if (getRequestHeader("Content-Type") == null) {
            super.setRequestHeader("Content-Type", "text/xml; charset=utf-8");
        }
        AppLogger.getLogger().debug("destination: " + _itemDestination);
        super.setRequestHeader("destination", _itemDestination);
        AppLogger.getLogger().debug("Referer: " + _referer);
        super.addRequestHeader("Referer", _referer);
        super.addRequestHeader("overwrite", "f");
        super.addRequestHeader("translate", "f");
        super.addRequestHeader("allow-rename", "t");
        // The custom headers are set before the base class adds its own.
        super.addRequestHeaders(state, conn);
    }

    /**
     * Reads the status code of the response, and for 409, 207 and 403 the
     * status code inside the returned XML.
     * 
     * @param input The input stream.
     * @param state The HttpState.
     * @param conn The HttpConnection.
     * @exception HttpException When there is a general Http problem.
     * @exception IOException When there is some IO error reading the response.
     */
    public void parseResponse(InputStream input, HttpState state, HttpConnection conn) throws IOException,
            HttpException {
        try {
            _responseCode = getStatusLine().getStatusCode();
            // Only these three codes lead to reading the body for an a:status value.
            if (_responseCode == 409 || _responseCode == 207 || _responseCode == 403) {
                findStatusCodeInInputStream(input);
            }
        } catch (IOException e) {
            // An IOException from reading the body is printed, not thrown, so the status line code
            // stays in _responseCode.
            e.printStackTrace();
        }
    }

    /**
     * Waits for the response body to become available, then takes the
     * "a:status" value from its XML as the response code.
     * 
     * @param input
     * @throws IOException
     */
    private void findStatusCodeInInputStream(InputStream input) throws IOException {
        int size = -1;
        int sleepTime = 0;
        // This waits until some body bytes can be read without blocking, or until the wait limit
        // is passed.
        while (input.available() == 0) {
            try {
                // An interrupt is printed, and waiting goes on.
                Thread.sleep(_responseTimeWaitStepIntervalsMS);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            if (sleepTime > _responseTimeWaitSec * 1000) {
                // The body is read to its end, however many packets it comes in.
                byte responseBytes[] = input.readAllBytes();
                String responseXML = new String(responseBytes);
                responseXML = responseXML.trim();
                AppLogger.getLogger().debug("responseXML: " + responseXML);
                Element elm = XMLUtils.string2XML(responseXML);
                Node node = XMLUtils.findNode(elm, "a:status");
                String codeStr = null;
                try {
                    AppLogger.getLogger().debug("using jdk1.5 method to get the text from the response.");
                    // getTextContent is a DOM Level 3 method. Catching Throwable also catches a
                    // NoSuchMethodError on an older DOM, and then the value of the first child is
                    // used.
                    codeStr = node.getTextContent();
                } catch (Throwable e) {
                    AppLogger.getLogger().warn(e.getMessage());
                    AppLogger.getLogger().warn("using jdk1.5 method failed using 1.4 method.");
                    codeStr = node.getFirstChild().getNodeValue();
                }

                AppLogger.getLogger().debug("node:" + codeStr);
                _responseCode = StringUtil.getCodeFromCodeStr(codeStr);
                AppLogger.getLogger().debug("code:" + StringUtil.getCodeFromCodeStr(codeStr));
                return;
            }
            sleepTime += _responseTimeWaitStepIntervalsMS;
            AppLogger.getLogger().debug(
                    "sleeping " + _responseTimeWaitStepIntervalsMS + "ms wating for response input to be availible.");
        }
        // The body is read to its end, not only the bytes available right now.
        byte responseBytes[] = input.readAllBytes();
        size = responseBytes.length;
        AppLogger.getLogger().debug("=========== response size: " + size + "================");

        // The bytes are decoded with the platform default charset.
        String responseXML = new String(responseBytes);
        AppLogger.getLogger().debug("responseXML: " + responseXML);
        Element elm = XMLUtils.string2XML(responseXML);

        Node node = XMLUtils.findNode(elm, "a:status");

        String codeStr = null;
        try {
            AppLogger.getLogger().debug("using jdk1.5 method to get the text from the response.");
            codeStr = node.getTextContent();
        } catch (Throwable e) {
            AppLogger.getLogger().warn(e.getMessage());
            AppLogger.getLogger().warn("using jdk1.5 method failed using 1.4 method.");
            codeStr = node.getFirstChild().getNodeValue();
        }

        AppLogger.getLogger().debug("node:" + codeStr);
        // The text from a:status replaces the status line code as this method's status.
        _responseCode = StringUtil.getCodeFromCodeStr(codeStr);
        AppLogger.getLogger().debug("code:" + StringUtil.getCodeFromCodeStr(codeStr));
    }

    /**
     * Gets the status code returned from the request.
     * 
     * @return the status code returned from the request
     */
    public int getStatusCode() {
        return _responseCode;
    }

    /**
     * @param responseTimeWaitSec seconds to wait for the response body
     */
    public void setRsponseTimeWaitSec(int responseTimeWaitSec) {
        // The new value takes effect on the next response that is parsed.
        _responseTimeWaitSec = responseTimeWaitSec;
    }

    /**
     * @param responseTimeWaitStepIntervalsMS milliseconds between checks for the response body
     */
    public void setResponseTimeWaitStepIntervalsMS(int responseTimeWaitStepIntervalsMS) {
        _responseTimeWaitStepIntervalsMS = responseTimeWaitStepIntervalsMS;
    }

}
