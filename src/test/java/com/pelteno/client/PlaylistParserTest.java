/*
 * Checks PlaylistParser.parse, which turns M3U text plus a base URL into entries with a name,
 * group and URL, and isManifest, which tells an HLS media or master playlist apart from a channel
 * list. rows() flattens the entries into name|group|url lines, so a whole result compares as one
 * string.
 */
package com.pelteno.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.MalformedURLException;
import java.util.ArrayList;

import org.junit.Test;

public class PlaylistParserTest {
    static String rows(ArrayList<PlaylistParser.Entry> entries) {
        StringBuilder out = new StringBuilder();
        for (PlaylistParser.Entry e : entries) out.append(e.name).append('|').append(e.group).append('|').append(e.url).append('\n');
        return out.toString();
    }

    @Test
    public void parseAndIsManifestTellAPlaylistFromAStream() throws Exception {
        String list = "#EXTM3U\n#EXTINF:-1 group-title=\"News\",City News\nhttp://tv.example/live/1.ts\n";
        assertEquals("City News|News|http://tv.example/live/1.ts\n", rows(PlaylistParser.parse(list, "http://tv.example/get.php")));
        assertFalse(PlaylistParser.isManifest(list));
        // Target-duration and stream-inf tags mark an HLS manifest, while a plain EXTINF list with
        // group-title does not.
        assertTrue(PlaylistParser.isManifest("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6,\na.ts\n"));
        assertTrue(PlaylistParser.isManifest("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nlow.m3u8\n"));
    }

    @Test
    public void namesGroupsAndUrlsFollowTheirRules() throws Exception {
        String list = "#EXTM3U\n"
                + "#EXTINF:-1 tvg-name=\"A, B\" group-title=\"Films, New\",Night, Day\n"
                + "  movie/1.mp4  \n"
                + "https://cdn.example/2.mp4\n"
                + "#EXTINF:-1 tvg-id=\"x\"\n"
                + "ftp://files.example/3.mp4\n"
                + "file:///sdcard/4.mp4\n"
                + "//other.example/5.ts\n";
        // Commas inside quoted attributes are skipped, and the name is the text after the first
        // unquoted comma. Paths are trimmed and resolved against the base URL's directory, and a
        // scheme-relative URL takes http. One EXTINF names each following URL until the next
        // EXTINF, and an EXTINF with no name gives "Channel". ftp and file URLs are dropped.
        assertEquals("Night, Day|Films, New|http://tv.example/lists/movie/1.mp4\n"
                + "Night, Day|Films, New|https://cdn.example/2.mp4\n"
                + "Channel||http://other.example/5.ts\n", rows(PlaylistParser.parse(list, "http://tv.example/lists/all.m3u")));
        assertThrows(MalformedURLException.class, () -> PlaylistParser.parse("#EXTINF:-1,A\nhttp://ok.example/1.ts\nbad://x\n", "http://tv.example/"));
    }
}
