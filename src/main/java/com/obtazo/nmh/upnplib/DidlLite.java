/*
 * Streams the XML with a pull parser and holds one open object at a time. A container or item
 * start tag creates it, child elements fill it through read, and its end tag settles the type and
 * keeps or drops it. Elements outside any object are ignored. escape works in the other direction,
 * for text put into XML that is sent to a server.
 */
package com.obtazo.nmh.upnplib;

import com.obtazo.nmh.streaminglib.CommonUtils;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads a ContentDirectory Browse result, DIDL-Lite, into MediaItems: containers (with their child
 * count) and image, audio and video items (items of other classes are left out). An item's first
 * res gives its URL, MIME type (from protocolInfo), duration and resolution.
 */
final class DidlLite {
    private DidlLite() {
    }

    static List<MediaItem> parse(String didl) throws XmlPullParserException {
        List<MediaItem> items = new ArrayList<>();
        // A blank Result gives an empty list without starting the parser.
        if (didl.trim().isEmpty()) {
            return items;
        }
        XmlPullParser parser = MediaServerDevice.parser(didl);
        MediaItem item = null;
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String tag = parser.getName();
                // Namespaces are processed, so getName gives local names: dc:title and upnp:class
                // arrive as title and class. The && checks make sure tag is only compared on tag
                // events.
                if (event == XmlPullParser.START_TAG && (tag.equals("container") || tag.equals("item"))) {
                    item = new MediaItem(parser.getAttributeValue(null, "id"), "",
                            tag.equals("container") ? ItemType.Container : null);
                    // A missing or non-numeric childCount gives 0.
                    item.count = toInt(parser.getAttributeValue(null, "childCount"));
                } else if (event == XmlPullParser.START_TAG && item != null) {
                    read(parser, tag, item);
                } else if (event == XmlPullParser.END_TAG && (tag.equals("container") || tag.equals("item")) && item != null) {
                    // An item whose class is missing, or is not image, audio or video, keeps a
                    // null type and is left out. Containers are kept whatever their class.
                    if (item.type == null && item.clazz != null) {
                        item.type = item.clazz.startsWith("object.item.imageItem") ? ItemType.ImageItem
                                : item.clazz.startsWith("object.item.audioItem") ? ItemType.AudioItem
                                : item.clazz.startsWith("object.item.videoItem") ? ItemType.VideoItem : null;
                    }
                    if (item.type != null) {
                        items.add(item);
                    }
                    // Cleared so elements after this object, up to the next object start, are not
                    // read into it.
                    item = null;
                }
            }
        } catch (IOException e) {
            // Read errors are rethrown as parse errors, so callers handle a single exception type.
            throw new XmlPullParserException(e.toString());
        }
        return items;
    }

    private static void read(XmlPullParser parser, String tag, MediaItem item) throws XmlPullParserException, IOException {
        if (tag.equals("res")) {
            // Only the first res counts; a later res leaves the item unchanged.
            if (item.mediaUrl == null) {
                // protocolInfo has colon-separated fields, and the third is the MIME type:
                // "http-get:*:image/jpeg:*" gives "image/jpeg". A missing attribute becomes the
                // text "null", which has no third field, so the MIME type stays null.
                String[] protocolInfo = String.valueOf(parser.getAttributeValue(null, "protocolInfo")).split(":");
                item.mimeType = protocolInfo.length > 2 ? protocolInfo[2] : null;
                String duration = parser.getAttributeValue(null, "duration");
                // Accepts H+:MM:SS with an optional fraction. "0:03:25.500" is (0*60+3)*60+25.5 =
                // 205.5 s, or 205500 ms, shown as "3:25". Any other form leaves duration null.
                if (duration != null && duration.matches("\\d+:\\d{1,2}:\\d{1,2}(\\.\\d+)?")) {
                    String[] hms = duration.split(":");
                    item.duration = CommonUtils.durationToString(Math.round(((Long.parseLong(hms[0]) * 60
                            + Long.parseLong(hms[1])) * 60 + Double.parseDouble(hms[2])) * 1000));
                }
                String resolution = parser.getAttributeValue(null, "resolution");
                // Only digits x digits is accepted: "1920x1080" gives 1920 and 1080. Anything else
                // leaves both at 0.
                if (resolution != null && resolution.matches("\\d+x\\d+")) {
                    item.width = toInt(resolution.substring(0, resolution.indexOf('x')));
                    item.height = toInt(resolution.substring(resolution.indexOf('x') + 1));
                }
                // nextText leaves the parser on res's end tag, so the loop in parse never sees
                // that end event.
                item.mediaUrl = parser.nextText().trim();
            }
            return;
        }
        switch (tag) {
            case "title":
                item.title = parser.nextText().trim();
                break;
            case "class":
                item.clazz = parser.nextText().trim();
                break;
            case "albumArtURI":
                // The first value wins for albumArtURI, artist and genre, which may repeat; title,
                // class and album take the last value.
                item.thumbnailUrl = item.thumbnailUrl != null ? item.thumbnailUrl : parser.nextText().trim();
                break;
            case "artist":
                item.artist = item.artist != null ? item.artist : parser.nextText().trim();
                break;
            case "album":
                item.album = parser.nextText().trim();
                break;
            case "genre":
                item.genre = item.genre != null ? item.genre : parser.nextText().trim();
                break;
            case "date":
                String date = parser.nextText().trim();
                try {
                    // Parsing needs only a yyyy-MM-dd prefix, so a value with a time after the day
                    // keeps its first ten characters. A shorter value that still parses, with a
                    // one-digit month or day, throws on substring. It is then kept whole, with no
                    // month group.
                    Date day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
                    item.date = date.substring(0, 10);
                    // Month name in the default locale, the same pattern LocalBrowsing uses, so
                    // both sources group by the same text.
                    item.monthAndYear = String.format("%1$tB %1$tY", day);
                } catch (ParseException | IndexOutOfBoundsException e) {
                    item.date = date;
                }
                break;
            default:
                break;
        }
    }

    private static int toInt(String value) {
        try {
            // Null, blank, non-numeric or out-of-range text gives 0.
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The ampersand is replaced first, so the entities added after it are not escaped again.
     * Apostrophes stay as they are.
     */
    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
