/*
 * Turns playlist text into a list of named, grouped stream URLs, and `isManifest` tells whether
 * the text is itself an HLS playlist, detected by its target-duration or stream-info tags. `parse`
 * reads line by line: each `#EXTINF` line sets the pending name and group, and each following
 * non-comment line is resolved against `baseUrl` and stored with them. Name and group are not
 * cleared after use, so URLs without their own `#EXTINF` reuse the last values.
 */
package com.pelteno.client;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlaylistParser {
    public static final class Entry {
        public final String name;
        public final String group;
        public final String url;

        Entry(String name, String group, String url) {
            this.name = name;
            this.group = group;
            this.url = url;
        }
    }

    public static boolean isManifest(String body) {
        return body.contains("#EXT-X-TARGETDURATION") || body.contains("#EXT-X-STREAM-INF");
    }

    public static ArrayList<Entry> parse(String body, String baseUrl) throws Exception {
        ArrayList<Entry> out = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new StringReader(body));
        String line;
        String name = "Channel";
        String group = "";
        Pattern groupTitle = Pattern.compile("group-title=\"([^\"]*)\"");
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                int comma = comma(line);
                // The name is everything after the first unquoted comma, so `#EXTINF:-1
                // tvg-name="A,B",News 1` yields "News 1"; with no such comma it falls back to
                // "Channel".
                name = comma < 0 ? "Channel" : line.substring(comma + 1);
                Matcher matcher = groupTitle.matcher(line);
                group = matcher.find() ? matcher.group(1) : "";
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                URL url = new URL(new URL(baseUrl), line);
                if ((url.getProtocol().equals("https") || url.getProtocol().equals("http")) && url.getHost().length() > 0) {
                    out.add(new Entry(name, group, url.toString()));
                    // Parsing stops once 30000 entries are kept.
                    if (out.size() >= 30000) break;
                }
            }
        }
        return out;
    }

    // Index of the first comma outside double quotes, or -1.
    static int comma(String line) {
        boolean quote = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') quote = !quote;
            else if (c == ',' && !quote) return i;
        }
        return -1;
    }
}
