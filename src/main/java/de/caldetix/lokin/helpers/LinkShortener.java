package de.caldetix.lokin.helpers;

import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Patterns;

import java.util.List;
import java.util.regex.Matcher;

/**
 * Makes the web links of a posting tappable and shows them short: the host and the first path
 * segments only, e.g. "https://www.bahn.de/p/view/index.shtml" shows as "www.bahn.de/p/…".
 */
public class LinkShortener {

    /**
     * @param text the posting text
     * @param pathSegments how many path segments of each link stay visible
     * @return the text with each link shortened and linked to its full address
     */
    public static Spanned shortenLinks(String text, int pathSegments) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        int last = 0;
        while (matcher.find()) {
            String link = matcher.group();
            String url = link.contains("://") ? link : "http://" + link;
            result.append(text, last, matcher.start());
            int start = result.length();
            result.append(shorten(Uri.parse(url), link, pathSegments));
            result.setSpan(new URLSpan(url), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            last = matcher.end();
        }
        result.append(text, last, text.length());
        return result;
    }

    private static String shorten(Uri uri, String link, int pathSegments) {
        if (uri.getHost() == null) {
            return link;
        }
        StringBuilder shown = new StringBuilder(uri.getHost());
        List<String> segments = uri.getPathSegments();
        for (int i = 0; i < Math.min(pathSegments, segments.size()); i++) {
            shown.append('/').append(segments.get(i));
        }
        if (segments.size() > pathSegments || uri.getQuery() != null || uri.getFragment() != null) {
            shown.append("/\u2026");
        }
        return shown.toString();
    }
}
