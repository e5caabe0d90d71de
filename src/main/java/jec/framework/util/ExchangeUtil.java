/*
 * Static helpers for talking to an Exchange server over WebDAV. Dates are converted to and from
 * the server's UTC text form through two shared SimpleDateFormat fields, and every method that
 * uses them is synchronized, so they are only touched under the class lock. A folder resource is
 * built by appending prefix, mailbox and folder to a base URL. When opening it fails with a
 * URIException or a redirect, the reason code goes through handleReturnCode, which throws a typed
 * exception for error statuses; for 302 it fetches the Location target, and the caller retries
 * once against that host and port. The remaining helpers run a depth-0 PROPFIND into a map, read
 * one property, escape URLs, extract keyword values from property text, take a folder name from a
 * message URL and produce random hex strings.
 */
package jec.framework.util;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import jec.ExchangeGeneralException;
import jec.ExchangeRedirectException;
import jec.framework.exchange.exception.AuthenticationException;
import jec.framework.exchange.exception.ConnectException;
import jec.framework.exchange.exception.ForbiddenException;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.util.URIUtil;
import jec.utils.AppLogger;

import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.PropFindMethod;

public class ExchangeUtil {
    
    public static final String c_ksContactsNamespace = "urn:schemas:contacts:";
    public static final String c_ksExchangeNamespace = "http://schemas.microsoft.com/exchange/";
    public static final String c_ksMapiNamespace = "http://schemas.microsoft.com/mapi/";
    public static final String c_ksMailNamespace = "urn:schemas:httpmail:";
    public static final String _mailHeadersNamespace = "urn:schemas:mailheader:";
    public static final String c_ksCalendarNamespace = "urn:schemas:calendar:";
    
    /**
     * Shared by the formatting methods, which hold the class lock while they use it; it prints
     * UTC, as the Z says. A single S prints milliseconds unpadded, so zero milliseconds gives
     * "2006-12-09T10:30:00.0Z".
     */
    private static SimpleDateFormat c_sdfDateFormatTo = 
    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'S'Z'"); 
    static {
        c_sdfDateFormatTo.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    /**
     * Used only by getDate, under the class lock; the trailing z reads the zone name that getDate
     * appends after the literal Z, so the parsed instant is UTC whatever the JVM default zone is.
     */
    private static SimpleDateFormat c_sdfDateFormatFrom = 
    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'S'Z'z"); 
    /**
     * Prefix for the exception messages built in getExchangeWebdavResource and handleURIException.
     */
    private static final String c_ksClassName = "ExchangeUtil";
    
    /**
     * Passes false, so the instant is printed as given and is not moved to midnight.
     */
    public static String getFormattedDate( Date a_dtDate ) {
        return ExchangeUtil.getFormattedDate( a_dtDate, false );
    }
    
    /**
     * Format the date according to the Exchange webdav specs.
     * @param a_dtDate
     * @param a_bStartOfDay - are we used to calculate the start of the day ?
     */
    public static synchronized String getFormattedDate( Date a_dtDate, boolean a_bStartOfDay  ) {
        // A null date yields an empty string rather than an exception.
        String sFormattedDate = "";
        if ( a_dtDate == null )
            return sFormattedDate;
        Calendar calRequiredDate = Calendar.getInstance();
        calRequiredDate.setTime(a_dtDate);
     
        // Midnight is taken in the JVM default zone before formatting in UTC, so in a GMT+02:00
        // JVM, 9 Dec 15:00 local time prints as 8 Dec 22:00 UTC.
        if ( a_bStartOfDay ) {
            calRequiredDate.set( Calendar.HOUR_OF_DAY, 0 );
            calRequiredDate.set( Calendar.MINUTE, 0 );
            calRequiredDate.set( Calendar.SECOND, 0 );
            calRequiredDate.set( Calendar.MILLISECOND, 0 );
        }
        
        calRequiredDate.add( Calendar.MILLISECOND, 0);
        
        sFormattedDate = c_sdfDateFormatTo.format(calRequiredDate.getTime());
        
        return sFormattedDate;
    }


	/**
	 * Midnight is taken in the JVM default zone and then shifted by the offset of tz on that day
	 * less the default zone's. In a GMT JVM, for tz "GMT+02:00", 7,200,000 ms are subtracted, so
	 * 9 Dec 00:00 becomes 8 Dec 22:00.
	 */
	public static synchronized String getFormattedStartDate4AllDayEvent(Date a_dtDate, String tz) {
		
        if ( a_dtDate == null )
            return "";
        
        // The Calendar uses the JVM default zone, so the fields set below clear the time to local
        // midnight.
        Calendar calRequiredDate = Calendar.getInstance();
        calRequiredDate.setTime(a_dtDate);
        
        calRequiredDate.set( Calendar.HOUR_OF_DAY, 0 );
        calRequiredDate.set( Calendar.MINUTE, 0 );
        calRequiredDate.set( Calendar.SECOND, 0 );
        calRequiredDate.set( Calendar.MILLISECOND, 0 );
        
        TimeZone timeZone;
        // With no zone given, both offsets are equal and the result is plain local midnight; an ID
        // that TimeZone does not recognise yields GMT.
        if (tz == null)
        	timeZone = TimeZone.getDefault();
        else 
        	timeZone = TimeZone.getTimeZone(tz);
        
        // Both offsets include daylight saving on that day.
        int offset = timeZone.getOffset(calRequiredDate.getTimeInMillis()) - TimeZone.getDefault().getOffset(calRequiredDate.getTimeInMillis());
        
        // Subtracting the difference turns local midnight into midnight in tz, still held as an
        // instant, which is then printed in UTC.
        calRequiredDate.add( Calendar.MILLISECOND, -offset);
        
        String sFormattedDate = c_sdfDateFormatTo.format(calRequiredDate.getTime());
        
        return sFormattedDate;
	}
	
	/**
	 * Applies the same shift as the start-of-day method, but from the following midnight, giving
	 * the exclusive end of an all-day event.
	 */
	public static synchronized String getFormattedDateEndOfDay4AllDayEvent(Date a_dtDate, String tz) {
		
        if ( a_dtDate == null )
            return "";
        
        Calendar calRequiredDate = Calendar.getInstance();
        calRequiredDate.setTime(a_dtDate);
        
        // On a lenient Calendar, HOUR_OF_DAY 24 rolls over to 00:00 of the next day; in a GMT JVM
        // with tz GMT+02:00, 9 Dec becomes 10 Dec 00:00, and after the shift it becomes 9 Dec
        // 22:00.
        calRequiredDate.set( Calendar.HOUR_OF_DAY, 24 );
        calRequiredDate.set( Calendar.MINUTE, 0 );
        calRequiredDate.set( Calendar.SECOND, 0 );
        calRequiredDate.set( Calendar.MILLISECOND, 0 );
        
        TimeZone timeZone;
        if (tz == null)
        	timeZone = TimeZone.getDefault();
        else 
        	timeZone = TimeZone.getTimeZone(tz);
        
        // The offsets are taken at the next midnight, so a daylight-saving change during the day
        // is reflected.
        int offset = timeZone.getOffset(calRequiredDate.getTimeInMillis()) - TimeZone.getDefault().getOffset(calRequiredDate.getTimeInMillis());
        
        calRequiredDate.add( Calendar.MILLISECOND, -offset);
        
        String sFormattedDate = c_sdfDateFormatTo.format(calRequiredDate.getTime());
        
        return sFormattedDate;
	}
    
    /**
     * Format the date according to the Exchange webdav specs.
     * @param a_lDateInMillis
     */
    public static String getFormattedDate( long a_lDateInMillis  ) {
        // Wraps the milliseconds in a Date and prints that instant without moving it to midnight.
        return getFormattedDate( new Date(a_lDateInMillis)  );
    }
    
    /**
     * returns date instace form Exchange formatted date
     * @param a_sExchangeDate
     * @return date instance. if something goes wrong, will return null
     */
    public static synchronized Date getDate( String a_sExchangeDate ) {
        // A parse failure yields null; a null argument is appended as the text null, which fails
        // to parse, so it also yields null.
        Date dtDate = null;
        
        // the Exchange date ends with the Z delimiter only, so append GMT as the time zone
        try {
            // A value ending in .000Z gets GMT appended, which the z field reads as the zone, so
            // the fields are taken as UTC; the single S accepts 000 as zero milliseconds.
            dtDate = 
                c_sdfDateFormatFrom.parse( new StringBuffer().
                                           append( a_sExchangeDate ).
                                           append( "GMT" ).
                                           toString() );
        } catch( ParseException pe ) {
            dtDate = null;
        }
        
        return dtDate;
    }
    
    /**
     * Builds a new formatter on each call, so it needs no class lock; the output has a space where
     * the shared pattern has T and carries no milliseconds.
     */
    public static String getExchangeCalenderFormattedDate( Date date ) {
    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	dateFormat.setTimeZone(TimeZone.getTimeZone("GMT")); // the server reads these dates as UTC
    	String dateStr = dateFormat.format(date);
    	return dateStr;
    }
    
    /**
     * Parses a sample server date with the same pattern as c_sdfDateFormatFrom and prints the
     * resulting Date in the JVM default zone.
     */
    public static void main( String[] parms ) throws Exception {
    	
    	String dateAsString = "2006-12-09T10:30:00.000ZGMT";
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'S'Z'z");
    	System.out.println( sdf.parse( dateAsString ) );
        
    }
    
    /**
     * Creates a WebDav resource with necessary authentication.
     * In cases the webdav creation process raises a redirect the method retries
     * the WebdavResource creation with the host of the redirect target. 
     * @throws ExchangeGeneralException
     */
    public static WebdavResource getWRFolder(String exchangeURL, String prefix, String mailbox, String folderName, String username, String password,
    		boolean useSSL) throws ExchangeGeneralException {
        WebdavResource wrFolder = null;
            try {
                wrFolder = ExchangeUtil.getExchangeWebdavResource(exchangeURL, prefix, mailbox, folderName, username, password, useSSL);
            } catch (ExchangeRedirectException e) {
            	try {
					// The new base keeps the scheme chosen by useSSL and takes only host and port
					// from the redirect target; the target's path is dropped, because prefix,
					// mailbox and folder are appended again.
					exchangeURL = new StringBuffer().append(useSSL ? "https://" : "http://").append(e.getNewURL().getHost()).append(":").append(e.getNewURL().getPort()).append("/").toString();
				} catch (URIException e1) {
					throw new ExchangeGeneralException(new StringBuffer().append(e1.getMessage()).append(" prefix: ").append(prefix).append(" mailbox: ").append(mailbox).toString());				
				}
            	// Only one retry is made; a second redirect raised by this call is not caught here
            	// and reaches the caller.
            	wrFolder = ExchangeUtil.getExchangeWebdavResource(exchangeURL, prefix, mailbox, folderName, username, password, useSSL);
            }
        return wrFolder;
    }
    
    /**
     * A URIException whose URL was already built is mapped through handleURIException. Only a 302
     * with a reachable target gets one retry, against the host and port it names. A failing
     * redirect lookup throws ExchangeRedirectException, which getWRFolder catches.
     */
    public static WebdavResource getExchangeWebdavResource( String exchangeURL, String a_sPrefix, String a_sMailboxName,
            											    String a_sFolderName, String username, String password, boolean useSSL ) 
            throws ExchangeGeneralException {
        String ksMethodName = "getExchangeWebdavResource";
        HttpURL hrl = null;
        try {
            // If building the URL throws, hrl stays null; a URIException thrown after hrl is set
            // takes the recovery path below.
            hrl = getExchangeWebdavResourceHttpURL(exchangeURL, a_sPrefix, a_sMailboxName, a_sFolderName, username, password, useSSL);
            return new WebdavResource(hrl);
        } catch (URIException urie) {
        	try {
        		// The URL could not even be built, so there is no address to follow; the error goes
        		// to the caller.
        		if (hrl == null)
					throw urie;
				HttpURL httpURL = handleURIException(urie, hrl.getURI());
				// As in getWRFolder, only host and port of the new location are kept, and the path
				// is rebuilt from the same prefix, mailbox and folder.
				exchangeURL = new StringBuffer().append(useSSL ? "https://" : "http://").append(httpURL.getHost()).append(":").append(httpURL.getPort()).append("/").toString();
				hrl = getExchangeWebdavResourceHttpURL(exchangeURL, a_sPrefix, a_sMailboxName, a_sFolderName, username, password, useSSL);
				return new WebdavResource(hrl);
        	} catch (URIException e) {
        		// The message is the class name, a dot and the method name, followed directly by
        		// the cause's message with no separator.
        		throw new ExchangeGeneralException(new StringBuffer().append(c_ksClassName).append(".").append(ksMethodName).
        				  	   		               append(e.getMessage()).toString());
        	}  catch (IOException e) {
        		throw new ExchangeGeneralException(new StringBuffer().append(c_ksClassName).append(".").append(ksMethodName).
        				   		                   append(e.getMessage()).toString());
        	}
        } catch( IOException ioe ) {
            // Other I/O failures from the first attempt are wrapped the same way, with no retry.
            throw new ExchangeGeneralException(new StringBuffer().append(c_ksClassName).append(".").append(ksMethodName).
                                               append(ioe.getMessage()).toString());
        }
    }

	/**
	 * Expects exchangeURL to end with a slash, because each part is appended followed by one: a
	 * base plus prefix p, mailbox m and folder f gives base + p/m/f/.
	 */
	private static HttpURL getExchangeWebdavResourceHttpURL(String exchangeURL,
			String a_sPrefix, String a_sMailboxName, String a_sFolderName,
			String username, String password, boolean useSSL) throws IOException {
		HttpURL hrl = null;
		// The prefix is skipped for the mailbox named public, so public folders resolve to base +
		// public/f/; null or empty parts are left out.
		if (! "public".equals(a_sMailboxName) && (a_sPrefix != null) &&  a_sPrefix.length() > 0) {
		    exchangeURL = new StringBuffer().append(exchangeURL).append(a_sPrefix).append("/").toString();
		}
		if (a_sMailboxName != null && a_sMailboxName.length() > 0) {
		    exchangeURL = new StringBuffer().append(exchangeURL).append(a_sMailboxName).append("/").toString();
		}
		if (a_sFolderName != null && a_sFolderName.length() > 0) {
		    exchangeURL = new StringBuffer().append(exchangeURL).append(a_sFolderName).append("/").toString();
		}
		AppLogger.getLogger().debug(new StringBuffer().append("creating HTTPURL: ").append(exchangeURL).toString());
		// useSSL only chooses the URL class; the scheme inside exchangeURL is whatever the caller
		// built.
		if (!useSSL) {
				AppLogger.getLogger().debug("not using SSL");
				hrl = new HttpURL(exchangeURL.toCharArray());
				
		} else {
				AppLogger.getLogger().debug("using SSL");		
				hrl = new HttpsURL(exchangeURL.toCharArray());
		}
		AppLogger.getLogger().debug(new StringBuffer().append("URL getRawPath(): ").append(new String(hrl.getRawPath())).toString());
		AppLogger.getLogger().debug(new StringBuffer().append("setting User Info: ").append(username).toString());
		// Credentials are set on the URL object itself, so the WebdavResource built from it
		// receives them together with the address.
		hrl.setUserinfo(username, password);
		AppLogger.getLogger().debug("User Info set successfuly.");
		return hrl;
	}
    
    /**
     * Returns null for 200, 201, 207 and for unknown codes, throws a typed exception for 400, 401,
     * 403, 404 and 409, and returns a parsed URL only for 302.
     */
    public static HttpURL handleReturnCode( int a_iCode, String exchangeUrl ) throws ExchangeGeneralException {
        HttpURL httpURL = null;
    	switch (a_iCode) {
	        case 401:
	            throw new AuthenticationException(new StringBuffer().append("status code: ").
	                                                                 append(a_iCode).
	                                                                 append(" not authorized to access page.").
	                                                                 toString());
	        case 403:
	            throw new ForbiddenException(new StringBuffer().append("status code: ").
	                                                            append(a_iCode).
	                                                            append(" Operation forbidden for this user.").
	                                                            toString());
	        case 400:
	            throw new ExchangeGeneralException(new StringBuffer().append("status code: ").
	                                                                  append(a_iCode).
	                                                                  append(" - bad request.").
	                                                                  toString());
	        // 207 is the WebDAV multi-status reply, treated as success along with 200 and 201.
	        case 207:
	        case 201:
	        case 200:
	            AppLogger.getLogger().info(new StringBuffer().append("status code is: ").
	                                                          append(a_iCode).
	                                                          append(" operation succsesful.").
	                                                          toString());
	            break;
	        case 404:
	        	throw new ConnectException(new StringBuffer().append("status code: ").
						                                              append(a_iCode).
						                                              append(" - page not found.").
						                                              toString());
	        case 409:
	        	throw new ExchangeGeneralException(new StringBuffer().append("status code: ").
						                                              append(a_iCode).
						                                              append(" - destination folder not found.").
						                                              toString());
	        case 302:
	        	// follow the redirect to find the new location
	        	GetMethod getMethod = new GetMethod(exchangeUrl);
	        	HttpClient client = new HttpClient();
			    try {
					client.executeMethod(getMethod);
					Header locationHeader = getMethod.getResponseHeader("location");
					if (locationHeader != null) 
					    exchangeUrl = locationHeader.getValue();
					getMethod.releaseConnection();
	        		// The scheme of the target decides between HttpsURL and HttpURL.
	        		httpURL = exchangeUrl.startsWith("https:") ? new HttpsURL(exchangeUrl) : new HttpURL(exchangeUrl);
				} catch (HttpException e) {
						// Both failure kinds become ExchangeRedirectException, whose second
						// argument is the URL with a leading space.
						throw new ExchangeRedirectException(new StringBuffer().append("status code: ").
                                    append(a_iCode).
                                    append(" - redirect 302 ").
                                    append(e.getMessage()).
                                    toString(), new StringBuffer().append(" ").append(exchangeUrl).toString());
				} catch (IOException e) {
					throw new ExchangeRedirectException(new StringBuffer().append("status code: ").
						                                                append(a_iCode).
						                                                append(" - redirect 302 ").
						                                                append(e.getMessage()).
						                                                toString(), new StringBuffer().append(" ").append(exchangeUrl).toString());
				}
				break;
	        // Other codes are only logged and return null, which handleURIException turns into an
	        // error.
	        default:
	            AppLogger.getLogger().warn(new StringBuffer().append("status code is: ").
	                                                              append(a_iCode).
	                                                              toString());
	    }
    	return httpURL;
    }
        
    /**
     * Uses depth 0, so only the resource at a_sUrl itself is queried; an error status throws
     * before any response is parsed.
     */
    public static HashMap propfindMethod( HttpClient a_httpClient, 
                                          String a_sUrl, 
                                          Vector a_vecPropNames )  
                        throws ExchangeGeneralException, HttpException, IOException {
        HashMap hmResults = new HashMap();
        PropFindMethod method = new PropFindMethod(a_sUrl, 0, a_vecPropNames.elements());
        int iStatus = a_httpClient.executeMethod( method );
        ExchangeUtil.handleReturnCode( iStatus, null );

        Enumeration responses = method.getResponses();
        // Only the first response entity is read, and with none the map stays empty; a later
        // duplicate property name overwrites an earlier one.
        if (responses.hasMoreElements()) {
            ResponseEntity response = (ResponseEntity)responses.nextElement();
            String href = response.getHref();
            Enumeration responseProperties = method.getResponseProperties(href);
            while (responseProperties.hasMoreElements()) {
                Property property = (Property)responseProperties.nextElement();
                hmResults.put( property.getName(), property.getPropertyAsString() );
            }    
        }
        
        return hmResults;
    }
    
    /**
     * Only a 302 yields a URL; every other code that does not throw, success codes included,
     * becomes an ExchangeGeneralException naming the code, reason and message.
     */
    public static HttpURL handleURIException(URIException e, String exchangeUrl) throws ExchangeGeneralException {
		HttpURL httpURL = ExchangeUtil.handleReturnCode(e.getReasonCode(), exchangeUrl);
        if (httpURL != null) 
            return httpURL;
        else
    	    throw new ExchangeGeneralException(new StringBuffer().
                                               append(c_ksClassName).append(" - http error code is ").
                                               append(e.getReasonCode()).append(" ").
                                               append("Reason: ").append(e.getReason()).
                                               append(" message: ").append(e.getMessage()).toString());
	}
     
    public static String encodeUrl( String a_sUrl ) throws URIException {
        // encodePath leaves & unescaped as a legal path character, so it is escaped separately: a
        // b&c becomes a%20b%26c.
        String sUrl = URIUtil.encodePath( a_sUrl );
        sUrl = sUrl.replaceAll("&", "%26");
        return sUrl;
    }
    
    /**
     * Returns null for a missing key or a null value; a value that is not a String raises
     * ClassCastException.
     */
    public static String getHashmapValueAsStr( HashMap a_hm, String a_sKey )  {
        Object oValue = a_hm.get( a_sKey );
        
        if ( oValue == null )
            return null;
        
        return (String)oValue;
    }
    
    /**
     * Null or empty input gives null; otherwise the result is a Vector, possibly empty, of the
     * values found.
     */
    public static Vector getKeywords( String a_sKeywords ) {
        if ( (a_sKeywords == null) || (a_sKeywords.length() == 0) )
            return null;
        
        Vector vecKeywords = null;
        String sKeyword = null;
        String[] saKeywordPart = null;
        // Splits on LF, CR or CRLF; an LF CR pair matches as LF and then CR, which leaves an empty
        // line that is skipped below.
        String[] saKeywordLines = a_sKeywords.split("\n|\n\r|\r\n|\r");
        if ( (saKeywordLines == null) || (saKeywordLines.length <= 0) )
            return null;
        
        vecKeywords = new Vector();
        for ( int i=0; i < saKeywordLines.length; i++ ) {
            saKeywordPart = saKeywordLines[i].split("<c:v xmlns:c=\"xml:\">");
            // Length 2 means the opening tag occurs once with text after it; lines without the
            // tag, or with text only before it, are skipped.
            if ( saKeywordPart.length == 2 ) {
                // The text before the closing tag is the value, so a line holding the opening tag,
                // Work and the closing tag yields Work, while an empty element gives a zero-length
                // array and no entry.
                saKeywordPart = saKeywordPart[1].split("</c:v>");
                if ( saKeywordPart.length > 0 ) {
                    sKeyword = saKeywordPart[0];
                    vecKeywords.add( sKeyword );
                }
            }
        }
        
        return vecKeywords;
    }
    
    /**
     * Runs a PROPFIND for the single named property and returns the first value in the
     * enumeration, and null only when the enumeration itself is null.
     */
    public static String getProperty(WebdavResource a_resource,
    								 String a_sPropertyName)
				throws HttpException, IOException {
    	String sValue = null;
    	
    	Vector vec = new Vector();
    	vec.add(a_sPropertyName);
    	
    	Enumeration enumProp = a_resource.propfindMethod( vec );
    	if ( enumProp != null ) 
    		sValue = (String)enumProp.nextElement();
    	
    	return sValue;
    }
    
    public static String encodeBracketsInUrl(String a_sUrl) throws URIException {
    	// The braces sit in character classes, so the regex reads them literally: {abc} becomes
    	// %7Babc%7D.
    	String sUrl = a_sUrl.replaceAll("[{]","%7B"); 
    	sUrl = sUrl.replaceAll("[}]","%7D");
    	return sUrl;
    }
    
    
    /**
     * remove the filename and the last '/' to get the folder name.
     * for example when get emailURL of
     * 
     * http://servername/Exchange/username/Inbox/foo.eml
     * 
     * we want to get only Inbox
     * 
     * @param emailURL
     */
    public static String getFolderFromEMailURL(String emailURL) {
    	String methodName = "getFolderFromEMailURL() ";
    	String emailURLWithoutFilenameDotEML = StringUtil.substringBeforeLast(emailURL , "/");
    	AppLogger.getLogger().debug(new StringBuffer().append(methodName).append("emailURLWithoutFilenameDotEML <--").
    								append(emailURLWithoutFilenameDotEML).append(" (it should be something like: http://servername/Exchange/username/Inbox").toString());    	
    	String folderName = StringUtil.substringAfterLast(emailURLWithoutFilenameDotEML, "/");
    	AppLogger.getLogger().debug(new StringBuffer().append(methodName).append("folderName <--").
    								append(folderName).append(" (it should be something like: Inbox").toString());
    	
    	return folderName;    	  	
    }
    
    /**
     * Simple method to create random 'hex' string of given length
     */
    public static String nextHexAsString(int len) {
        // A zero or negative length is rejected before any bytes are drawn.
        if (len <= 0)
            throw new IllegalArgumentException("length of hex string to produce must be > 0");
    	Random r = new Random();
        // Drawing len/2 + 1 bytes gives 2*(len/2 + 1) digits, which is always at least len + 1;
        // len 5 uses 3 bytes, makes 6 digits and keeps the first 5.
        byte[] randomBytes = new byte[(len / 2) + 1];
        r.nextBytes(randomBytes);
        StringBuffer outBuffer = new StringBuffer();
        for (int i=0; i<randomBytes.length; i++) {
            // shift the signed byte into the range 0..255 before converting
            // Adding 128 maps the signed range -128..127 onto 0..255, which is always one or two
            // hex digits.
            String hex = Integer.toHexString(randomBytes[i] + 128);
            // make sure there are 2 digits (make 'ab' not 'b')
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            outBuffer.append(hex);
        }

        // return the requested # of characters
        return outBuffer.toString().substring(0, len);
    }
    
    public static boolean validateEmail(String email)
	{
	    // Only checks that the address is non-empty by StringUtil.isEmpty and contains an @, so a@
	    // passes.
	    if (StringUtil.isEmpty(email))
	        return false;
	    return email.contains("@");
	}
    
    
} // end class
