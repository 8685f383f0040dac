/*
 * Helper for the DLNA push. createMetaData fills a single-item DIDL-Lite document from an
 * AbsDlnaInfo, formatTime renders seconds for Seek targets, and parseTime reads position replies
 * back to whole seconds. Only createMetaData needs the singleton instance; the time helpers are
 * static.
 */
package cn.drarito.dlna.utils;

import android.net.Uri;

import cn.drarito.dlna.bean.AbsDlnaInfo;

import java.util.Locale;

/**
 * Builds the DIDL-Lite metadata sent with SetAVTransportURI, and converts between seconds and
 * the H:MM:SS times that AVTransport uses.
 */
public class DlnaUtils {

    private static final DlnaUtils INSTANCE = new DlnaUtils();

    private DlnaUtils() {
    }

    public static DlnaUtils getInstance() {
        return INSTANCE;
    }

    /**
     * One item whose title is the last path segment of the push URL.
     */
    public String createMetaData(AbsDlnaInfo info) {
        // A null push URL is treated as empty, so Uri.parse and escape never receive null.
        String url = info.getPushUrl() == null ? "" : info.getPushUrl();
        String title = Uri.parse(url).getLastPathSegment();
        // A URL with no path segment falls back to the whole URL as its title.
        if (title == null) {
            title = url;
        }
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"1\" parentID=\"0\" restricted=\"1\">"
                + "<dc:title>" + escape(title) + "</dc:title>"
                + "<upnp:class>" + info.getUpnpClass() + "</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + info.getMimeType() + ":*\">" + escape(url) + "</res>"
                + "</item></DIDL-Lite>";
    }

    public static String formatTime(int seconds) {
        // Hours are not wrapped, so 3725 gives 1:02:05 and 90000 gives 25:00:00.
        return String.format(Locale.ENGLISH, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Parses H:MM:SS[.fraction]; anything else (such as NOT_IMPLEMENTED) gives 0.
     */
    public static int parseTime(String time) {
        if (time == null) {
            return 0;
        }
        String[] parts = time.trim().split(":");
        if (parts.length != 3) {
            return 0;
        }
        try {
            // Fractional seconds are truncated, so 0:01:30.75 gives 0*3600 + 1*60 + 30 = 90.
            int seconds = (int) Double.parseDouble(parts[2]);
            return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + seconds;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String escape(String value) {
        // The ampersand is replaced first, so the entities added by the later replacements are not
        // escaped a second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
