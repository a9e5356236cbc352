/*
 * Builds a server from its device description, then answers browse requests by posting SOAP calls
 * to its control URL. fromDescription walks the description once, keeping the first identity
 * fields and the first complete ContentDirectory service block. browse fetches pages of Browse
 * results and merges the items DidlLite reads from each Result until the counts say it is done.
 * parser and request are shared helpers: ControlPoint fetches descriptions through httpGet, and
 * DidlLite reuses parser.
 */
package com.obtazo.nmh.upnplib;

import android.util.Xml;

import com.obtazo.nmh.streaminglib.IBrowsing;
import com.obtazo.nmh.streaminglib.MediaItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A UPnP MediaServer found on the network, browsed through its ContentDirectory service: Browse
 * (BrowseDirectChildren) over SOAP, the DIDL-Lite answer read by DidlLite.
 */
public class MediaServerDevice implements IBrowsing {
    /**
     * The UDN, which ControlPoint keys its device list by.
     */
    private final String mId;
    private final String mName;
    private final String mModelName;
    private final String mModelNumber;
    /**
     * An absolute URL, already resolved in fromDescription; every Browse is posted here.
     */
    private final String mControlUrl;
    /**
     * The ContentDirectory service type as the description gives it. It is the namespace of the
     * Browse element and the prefix of SOAPACTION.
     */
    private final String mServiceType;

    MediaServerDevice(String id, String name, String modelName, String modelNumber, String controlUrl, String serviceType) {
        mId = id;
        mName = name;
        mModelName = modelName;
        mModelNumber = modelNumber;
        mControlUrl = controlUrl;
        mServiceType = serviceType;
    }

    /**
     * The server that a device description tells of (friendlyName, modelName, modelNumber, UDN and
     * the ContentDirectory control URL, resolved against URLBase or the description's location), or
     * null when it has no UDN or no ContentDirectory service.
     */
    public static MediaServerDevice fromDescription(String xml, String location) throws IOException {
        // Identity fields keep their first value, so embedded devices that come later do not
        // override the root device's. URLBase keeps the last value seen.
        String udn = null, name = null, modelName = null, modelNumber = null, urlBase = null;
        String serviceType = null, controlUrl = null, cdsType = null, cdsControlUrl = null;
        try {
            XmlPullParser parser = parser(xml);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if (tag.equals("service")) {
                        // Each service start clears the pair, so a type from one service block can
                        // never pair with a URL from another.
                        serviceType = null;
                        controlUrl = null;
                    } else if (tag.equals("serviceType")) {
                        serviceType = parser.nextText().trim();
                    } else if (tag.equals("controlURL")) {
                        controlUrl = parser.nextText().trim();
                    } else if (tag.equals("UDN") && udn == null) {
                        udn = parser.nextText().trim();
                    } else if (tag.equals("friendlyName") && name == null) {
                        name = parser.nextText().trim();
                    } else if (tag.equals("modelName") && modelName == null) {
                        modelName = parser.nextText().trim();
                    } else if (tag.equals("modelNumber") && modelNumber == null) {
                        modelNumber = parser.nextText().trim();
                    } else if (tag.equals("URLBase")) {
                        urlBase = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG && tag.equals("service") && cdsControlUrl == null
                        && serviceType != null && serviceType.contains(":service:ContentDirectory:") && controlUrl != null) {
                    cdsType = serviceType;
                    cdsControlUrl = controlUrl;
                }
            }
        } catch (XmlPullParserException e) {
            // Malformed XML becomes an IOException, which ControlPoint logs for that description.
            throw new IOException("description " + location + ": " + e.getMessage(), e);
        }
        // A device without a UDN or a control URL cannot be keyed or browsed, so it gives null and
        // ControlPoint skips it.
        if (udn == null || cdsControlUrl == null) {
            return null;
        }
        // A controlURL starting with a slash replaces the base's path, one without a slash
        // resolves against the base's folder, and an absolute one is used as it is. A malformed
        // base throws MalformedURLException, which is an IOException.
        URL base = new URL(urlBase != null && !urlBase.isEmpty() ? urlBase : location);
        return new MediaServerDevice(udn, name != null ? name : "", modelName != null ? modelName : "",
                modelNumber != null ? modelNumber : "", new URL(base, cdsControlUrl).toString(), cdsType);
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getModelName() {
        return mModelName;
    }

    @Override
    public String getModelNumber() {
        return mModelNumber;
    }

    /** The children of objectId, page after page until the server has given them all. */
    @Override
    public List<MediaItem> browse(String objectId) throws IOException {
        List<MediaItem> items = new ArrayList<>();
        // Index of the first child wanted in the next page; it advances by each page's
        // NumberReturned.
        int start = 0;
        while (true) {
            // objectId is escaped because it goes into element text. RequestedCount 0 asks for
            // every child, but a server may still answer with one page, which the loop follows.
            String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                    + "<s:Body><u:Browse xmlns:u=\"" + mServiceType + "\"><ObjectID>" + DidlLite.escape(objectId) + "</ObjectID>"
                    + "<BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter><StartingIndex>" + start
                    + "</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria></SortCriteria></u:Browse></s:Body></s:Envelope>";
            // These defaults apply when a field is missing: no Result gives no items, and no
            // NumberReturned stops after this page.
            String result = "";
            int returned = 0;
            int total = 0;
            try {
                XmlPullParser parser = parser(request(mControlUrl, "\"" + mServiceType + "#Browse\"", body));
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if (parser.getName().equals("Result")) {
                        // Result carries DIDL-Lite as escaped text, so nextText returns it
                        // unescaped and ready for a second parse.
                        result = parser.nextText();
                    } else if (parser.getName().equals("NumberReturned")) {
                        // A non-numeric count throws NumberFormatException, which becomes an
                        // IOException below.
                        returned = Integer.parseInt(parser.nextText().trim());
                    } else if (parser.getName().equals("TotalMatches")) {
                        total = Integer.parseInt(parser.nextText().trim());
                    }
                }
                // Items are added page by page. When a later page fails, the exception propagates
                // and the items gathered so far are not returned.
                items.addAll(DidlLite.parse(result));
            } catch (XmlPullParserException | NumberFormatException e) {
                throw new IOException("Browse " + objectId + ": " + e.getMessage(), e);
            }
            start += returned;
            // Stops when a page returns nothing, which also ends a server that reports no
            // progress, or when start reaches TotalMatches. TotalMatches 250 returned as 100, 100,
            // 50 moves start to 100, 200, 250, and the third page ends it. A server that sends
            // TotalMatches 0 stops after its first page.
            if (returned <= 0 || start >= total) {
                return items;
            }
        }
    }

    static XmlPullParser parser(String xml) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // Namespace processing makes getName give local names, and every caller here matches on
        // those.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        return parser;
    }

    /**
     * ControlPoint uses this to fetch device descriptions.
     */
    static String httpGet(String url) throws IOException {
        return request(url, null, null);
    }

    /** A GET, or a SOAP POST when body is given; the answer's text, or an IOException unless HTTP 200. */
    private static String request(String url, String soapAction, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The 5 s connect and 15 s read timeouts bound each blocking step. A hung server fails
        // with a SocketTimeoutException, an IOException, rather than stalling the thread.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);
        try {
            // With no body the connection keeps its default GET, and nothing is written.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                // The caller passes the action already wrapped in quotes, as the header form
                // needs.
                connection.setRequestProperty("SOAPACTION", soapAction);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request and reads the status. Any code but 200, other 2xx
            // codes included, is an error.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + code);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Reads until read returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // Decoded as UTF-8 whatever charset the response declares.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs on every path, the non-200 throw included.
            connection.disconnect();
        }
    }
}
