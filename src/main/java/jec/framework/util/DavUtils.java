package jec.framework.util;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

import jec.ExchangeGeneralException;
import jec.utils.EncodingUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.WebdavState;
import org.apache.webdav.lib.methods.DepthSupport;

/**
 * WebDAV helpers of the connectors: opening a folder with the account's sign-in, status checks,
 * property reads, dates and URL encoding. Status and error mapping is ExchangeUtil's.
 */
public class DavUtils {

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Opens url + prefix/ (left out for the "public" mailbox) + mailbox/ + folder/ (null or empty:
     * the mailbox itself); the folder may be given encoded or not. Basic sign-in goes with every
     * request; with useNtlm NTLM credentials of the domain are used instead, and with useFba the
     * forms-based sign-in at fbaPath is made first and its session cookie sent.
     */
    public static WebdavResource openFolder(String url, String prefix, String mailbox, String folder, String user,
            String password, boolean useSsl, boolean useFba, boolean useNtlm, String fbaPath, String domain)
            throws ExchangeGeneralException {
        String encodedFolder = EncodingUtils.encodeUrlPart(folder);
        if (!useFba && !useNtlm)
            return ExchangeUtil.getWRFolder(url, prefix, mailbox, encodedFolder, user, password, useSsl);
        String folderUrl = url + ("public".equals(mailbox) || prefix == null || prefix.length() == 0 ? "" : prefix + "/")
                + mailbox + "/" + (encodedFolder == null || encodedFolder.length() == 0 ? "" : encodedFolder + "/");
        try {
            HttpURL httpUrl = useSsl ? new HttpsURL(folderUrl.toCharArray()) : new HttpURL(folderUrl.toCharArray());
            if (!useFba)
                return new WebdavResource(httpUrl, new NTCredentials(user, password, httpUrl.getHost(), domain),
                        WebdavResource.BASIC, DepthSupport.DEPTH_0);
            HttpClient client = new HttpClient();
            client.setState(new WebdavState());
            client.getHostConfiguration().setHost(httpUrl);
            PostMethod login = new PostMethod(url.substring(0, url.length() - 1) + fbaPath);
            login.addParameter("destination", folderUrl);
            login.addParameter("username", domain == null ? user : domain + "\\" + user);
            login.addParameter("password", password);
            login.addParameter("flags", "0");
            client.executeMethod(login);
            login.releaseConnection();
            WebdavResource resource = new WebdavResource(client) { };
            resource.setHttpURL(httpUrl);
            return resource;
        } catch (IOException e) {
            if (e instanceof URIException)
                handleUriException((URIException) e, folderUrl);
            throw new ExchangeGeneralException("DavUtils.openFolder " + folderUrl + ": " + e.getMessage());
        }
    }

    public static WebdavResource openResource(String url, String prefix, String mailbox, String folder, String user,
            String password, boolean useSsl, boolean useFba, boolean useNtlm, String fbaPath, String domain)
            throws ExchangeGeneralException {
        return openFolder(url, prefix, mailbox, folder, user, password, useSsl, useFba, useNtlm, fbaPath, domain);
    }

    public static WebdavResource createResource(String url, String prefix, String mailbox, String folder, String user,
            String password, boolean useSsl, boolean useFba, boolean useNtlm, String fbaPath, String domain)
            throws ExchangeGeneralException {
        return openFolder(url, prefix, mailbox, folder, user, password, useSsl, useFba, useNtlm, fbaPath, domain);
    }

    /**
     * Signs in by opening the folder; throws as openFolder does when that fails.
     */
    public static void authenticate(String url, String prefix, String mailbox, String folder, String user,
            String password, boolean useSsl, boolean useFba, boolean useNtlm, String fbaPath, String domain)
            throws ExchangeGeneralException {
        try {
            openFolder(url, prefix, mailbox, folder, user, password, useSsl, useFba, useNtlm, fbaPath, domain).close();
        } catch (IOException e) {
            throw new ExchangeGeneralException("DavUtils.authenticate: " + e.getMessage());
        }
    }

    /**
     * 200, 201 and 207 pass; 400, 401, 403, 404 and 409 throw (see ExchangeUtil.handleReturnCode).
     */
    public static void checkStatus(int status, String url) throws ExchangeGeneralException {
        ExchangeUtil.handleReturnCode(status, url);
    }

    public static void checkStatusCode(int status, String url) throws ExchangeGeneralException {
        checkStatus(status, url);
    }

    /**
     * Always throws: the exception for the status the server answered, or a general one.
     */
    public static void handleUriException(URIException e, String url) throws ExchangeGeneralException {
        throw new ExchangeGeneralException("redirected to " + ExchangeUtil.handleURIException(e, url) + ": " + e.getMessage());
    }

    public static void handleException(URIException e, String url) throws ExchangeGeneralException {
        handleUriException(e, url);
    }

    /**
     * PROPFIND depth 0 of the named properties; the map is keyed by the prefixed names the server
     * answers with, e.g. "a:uid".
     */
    public static HashMap propFind(HttpClient client, String url, Vector names)
            throws ExchangeGeneralException, HttpException, IOException {
        return ExchangeUtil.propfindMethod(client, url, names);
    }

    public static HashMap fetchProperties(HttpClient client, String url, Vector names)
            throws ExchangeGeneralException, HttpException, IOException {
        return propFind(client, url, names);
    }

    public static String getProperty(HashMap properties, String name) {
        return ExchangeUtil.getHashmapValueAsStr(properties, name);
    }

    /**
     * The values of a multi-valued property as read (one &lt;c:v&gt; element a line), entities
     * decoded; null for null or "".
     */
    public static Vector parseCategories(String value) {
        Vector keywords = ExchangeUtil.getKeywords(value);
        for (int i = 0; keywords != null && i < keywords.size(); i++)
            keywords.set(i, ((String) keywords.get(i)).replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&"));
        return keywords;
    }

    /**
     * A server date such as "2009-03-07T11:00:00.000Z" or "2009-03-07T11:00:00Z"; null if it is
     * neither.
     */
    public static Date parseDate(String text) {
        if (text == null)
            return null;
        String[] formats = { DATE_FORMAT, "yyyy-MM-dd'T'HH:mm:ss'Z'" };
        for (int i = 0; i < formats.length; i++) {
            SimpleDateFormat format = new SimpleDateFormat(formats[i]);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                return format.parse(text.trim());
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /**
     * In UTC, e.g. "2009-03-07T11:00:00.000Z".
     */
    public static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static String formatDate(long millis) {
        return formatDate(new Date(millis));
    }

    /**
     * A date as DateConverter.convertToTimeZone gives it, in the server's form; with startOfDay
     * the midnight that starts its day in its own zone.
     */
    public static String formatDavDate(String zonedDate, boolean startOfDay) {
        if (zonedDate == null)
            return null;
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(zonedDate);
            if (startOfDay) {
                Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT" + zonedDate.substring(23, 26) + ":" + zonedDate.substring(26)));
                day.setTime(date);
                day.set(Calendar.HOUR_OF_DAY, 0);
                day.set(Calendar.MINUTE, 0);
                day.set(Calendar.SECOND, 0);
                day.set(Calendar.MILLISECOND, 0);
                date = day.getTime();
            }
            return formatDate(date);
        } catch (ParseException e) {
            return zonedDate;
        }
    }

    /**
     * Encodes a path or one of its parts (see EncodingUtils); null cannot be encoded.
     */
    public static String encode(String text) throws URIException {
        if (text == null)
            throw new URIException("nothing to encode");
        return EncodingUtils.encodeUrlPart(text);
    }

    public static String decode(String text) {
        return EncodingUtils.decode(text);
    }

    public static String encodePath(String path) {
        return EncodingUtils.encodeUrlPart(path);
    }

    public static String escapeUrlPath(String path) {
        return encodePath(path);
    }

    public static String encodeUrl(String url) {
        return EncodingUtils.encodeUrl(url);
    }

    public static String prepareUrl(String url) {
        return encodeUrl(url);
    }

    /**
     * The id in an item URL: its last part without ".EML", still encoded; null if the URL names
     * no .EML item.
     */
    public static String parseUniqueIdForUrl(String url) {
        String name = StringUtil.substringAfterLast("/" + url, "/");
        return name.toLowerCase().endsWith(".eml") ? name.substring(0, name.length() - 4) : null;
    }

    public static String getUniqueIdForUrl(String url) {
        return parseUniqueIdForUrl(url);
    }

    public static String extractUniqueId(String url) {
        return parseUniqueIdForUrl(url);
    }

    public static String decodeId(String id) {
        return decode(id);
    }

    /**
     * The folder of an item URL, e.g. "Inbox" for ".../test1/Inbox/x.eml".
     */
    public static String getIdFromUrl(String itemUrl) {
        return ExchangeUtil.getFolderFromEMailURL(itemUrl);
    }

}
