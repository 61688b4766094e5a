/*
 * Downloads an RSS 2.0 or Atom feed with an optional conditional GET, then parses it into a flat
 * list of items. download sends the stored ETag and Last-Modified values and returns them in a
 * LoadResult, together with a status code, so the caller can store them for the next request.
 * parse walks the XML one event at a time, keeping only the current item and whether it is inside
 * an Atom author element, so one loop serves both formats. Item getters fill gaps, for example a
 * thumbnail taken from an image enclosure or a guid made from the link and date.
 */
package com.bradanor.mobilemet.models;

import android.util.Xml;

import com.bradanor.mobilemet.utils.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * An RSS 2.0 or Atom feed as downloaded: its items, in document order.
 */
public class Feed {
    private static final String TAG = "Feed";

    /** LoadResult codes: the download failed, the feed has not changed, or here is the whole feed. */
    public static final int FAILED = 1, NOT_MODIFIED = 2, LOADED = 3;

    /**
     * Namespace URIs that tell Atom author elements and Media RSS elements apart from elements
     * with the same local names in other namespaces.
     */
    private static final String ATOM_NS = "http://www.w3.org/2005/Atom";
    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";

    /** RFC 822 dates of RSS, then RFC 3339 dates of Atom and Dublin Core. */
    private static final String[] DATE_FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss z",
            "dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
    };

    public static class LoadResult {
        public final int code;
        public final Feed feed;
        /** The response's ETag and Last-Modified, to send back as If-None-Match and If-Modified-Since. */
        public final String etag;
        /**
         * Both may be null when the server sends no such header or the download failed.
         */
        public final String modified;

        LoadResult(int code, Feed feed, String etag, String modified) {
            this.code = code;
            this.feed = feed;
            this.etag = etag;
            this.modified = modified;
        }
    }

    /** An enclosure (RSS) or media:content / enclosure link (Atom). */
    public static class Media {
        public final String url;
        public final String mimetype;

        Media(String url, String mimetype) {
            this.url = url;
            this.mimetype = mimetype;
        }
    }

    public static class Item {
        public String guid;
        public Date date;
        public String author;
        public String url;
        public Media media;
        String title;
        String thumbnail;
        String description;
        String content;

        /** The item's guid; without one, its link (or title) and date. */
        public String getGuid(SimpleDateFormat format) {
            // For an item with no guid or url, titled "Storm", the result is "Storm " followed by
            // the formatted date; with no date either, it is just "Storm".
            if (guid != null)
                return guid;
            return (url != null ? url : title) + (date != null ? " " + format.format(date) : "");
        }

        /** The media:thumbnail, or else the enclosure when it is an image. */
        public String getThumbnail() {
            if (thumbnail != null)
                return thumbnail;
            // The type is matched by prefix, so "image/jpeg" and "image/png" both count; an
            // enclosure with no type is never used as a thumbnail.
            if (media != null && media.mimetype != null && media.mimetype.startsWith("image"))
                return media.url;
            return null;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        /** The full content, or the description when the feed gives no content. */
        public String getContent() {
            return content != null ? content : description;
        }
    }

    public final List<Item> items = new ArrayList<Item>();

    public Set<String> getGuids(SimpleDateFormat format) {
        // Items that share an identity collapse into one entry, so the set can be smaller than
        // items.
        Set<String> guids = new HashSet<String>();
        for (Item item : items)
            guids.add(item.getGuid(format));
        return guids;
    }

    /**
     * Downloads and parses the feed at url. Unless force is set, the stored etag and modified
     * values make it a conditional request, answered NOT_MODIFIED when the feed is unchanged.
     */
    public static LoadResult download(String url, String etag, String modified, boolean force) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // With force set, no validators are sent, so the server has to return the full body.
            if (!force) {
                if (etag != null)
                    connection.setRequestProperty("If-None-Match", etag);
                if (modified != null)
                    connection.setRequestProperty("If-Modified-Since", modified);
            }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED)
                return new LoadResult(NOT_MODIFIED, null, etag, modified);
            if (status != HttpURLConnection.HTTP_OK) {
                Logger.wLog(TAG, String.format(Locale.US, "HTTP %d for %s", status, url));
                // Any status other than 200 or 304 is a failure, and its validators are dropped.
                return new LoadResult(FAILED, null, null, null);
            }
            InputStream in = connection.getInputStream();
            try {
                // New validators are taken only from a response that parsed in full; if parse
                // throws, the catch below reports FAILED.
                return new LoadResult(LOADED, parse(in), connection.getHeaderField("ETag"), connection.getHeaderField("Last-Modified"));
            } finally {
                in.close();
            }
        } catch (IOException | XmlPullParserException e) {
            Logger.eLog(TAG, "Loading " + url, e);
            return new LoadResult(FAILED, null, null, null);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** Reads the items of an RSS 2.0 channel or an Atom feed. */
    static Feed parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getName returns the local name (media:thumbnail gives "thumbnail")
        // and getNamespace returns the URI that the branches below test.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser detect it from the document.
        parser.setInput(in, null);

        Feed feed = new Feed();
        // Stays null outside an item or entry, so the channel's or feed's own title, link and so
        // on are skipped.
        Item item = null;
        boolean inAuthor = false;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.END_TAG) {
                // nextText leaves the parser on the closing tag of each text element it reads, and
                // the loop's next() then steps past it, so only container tags such as item, entry
                // and author reach this branch.
                if (parser.getName().equals("item") || parser.getName().equals("entry"))
                    item = null;
                else if (parser.getName().equals("author"))
                    inAuthor = false;
                continue;
            }
            if (event != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();
            String ns = parser.getNamespace();
            if (name.equals("item") || name.equals("entry")) {
                item = new Item();
                feed.items.add(item);
            } else if (item == null) {
                continue;
            } else if (MEDIA_NS.equals(ns)) {
                // The last media:thumbnail wins, but only the first media:content is kept.
                if (name.equals("thumbnail"))
                    item.thumbnail = parser.getAttributeValue(null, "url");
                else if (name.equals("content") && item.media == null)
                    item.media = new Media(parser.getAttributeValue(null, "url"), parser.getAttributeValue(null, "type"));
            } else if (name.equals("enclosure")) {
                // A later enclosure replaces any media already set, including one from
                // media:content.
                item.media = new Media(parser.getAttributeValue(null, "url"), parser.getAttributeValue(null, "type"));
            } else if (name.equals("link")) {
                String href = parser.getAttributeValue(null, "href");
                String rel = parser.getAttributeValue(null, "rel");
                // An RSS link carries the url as text; an Atom link carries it in href, where
                // links with another rel such as "self" are ignored.
                if (href == null)
                    item.url = parser.nextText().trim();
                else if ("enclosure".equals(rel))
                    item.media = new Media(href, parser.getAttributeValue(null, "type"));
                else if (rel == null || rel.equals("alternate"))
                    item.url = href;
            } else if (name.equals("author") && ATOM_NS.equals(ns)) {
                // Only the Atom author container sets the flag; its child name element supplies
                // the text on the next branch.
                inAuthor = true;
            } else if ((name.equals("name") && inAuthor) || name.equals("author") || name.equals("creator")) {
                item.author = parser.nextText().trim();
            } else if (name.equals("guid") || name.equals("id")) {
                // The RSS guid and the Atom id fill the same field; the last one seen wins.
                item.guid = parser.nextText().trim();
            } else if (name.equals("title")) {
                item.title = parser.nextText().trim();
            } else if (name.equals("pubDate") || name.equals("published") || name.equals("date")
                    || (name.equals("updated") && item.date == null)) {
                item.date = parseDate(parser.nextText().trim());
            } else if (name.equals("description") || name.equals("summary")) {
                // The description and content are not trimmed, so their HTML is kept exactly as
                // sent. nextText throws if the element contains child elements, and that fails the
                // whole parse.
                item.description = parser.nextText();
            } else if (name.equals("encoded") || name.equals("content")) {
                // The local name "encoded" is RSS content:encoded and "content" is Atom content;
                // media:content never gets here because the earlier branch catches it.
                item.content = parser.nextText();
            }
        }
        return feed;
    }

    /** Null when the text is not a date in one of DATE_FORMATS. */
    static Date parseDate(String text) {
        for (String pattern : DATE_FORMATS) {
            try {
                // Patterns are tried in order and the first that parses wins. Each try uses a
                // fresh SimpleDateFormat, so no formatter state is shared between calls.
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
