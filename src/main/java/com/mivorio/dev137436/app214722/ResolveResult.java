/*
 * Turns the text of a server status page into six integer counts and a song title. Whenever the
 * page does not fit, parse hands back the shared EMPTY instance, so callers test for "no status"
 * by comparing with empty().
 */
package com.mivorio.dev137436.app214722;

/**
 * A Shoutcast server's status as its 7.html page gives it:
 * current listeners, status, peak, max, unique listeners, bitrate, song title.
 */
public class ResolveResult {
    private static final ResolveResult EMPTY = new ResolveResult();

    public int currentListeners;
    /** Non-zero while the station is on the air. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String title = "";

    /** The one result that stands for "no status", compared by reference. */
    public static ResolveResult empty() {
        return EMPTY;
    }

    /** The page's body is one comma-separated line; the song title may itself hold commas. */
    static ResolveResult parse(String page) {
        // Tags are stripped first, so "<body>12,1,40,100,9,128,Song</body>" leaves only the
        // comma-separated line.
        String body = page.replaceAll("<[^>]*>", "").trim();
        // "12,1,40,100,9,128,Artist - Song, Live" splits into seven fields, with the title "Artist
        // - Song, Live"; fewer than seven fields gives EMPTY.
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        ResolveResult result = new ResolveResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // One count that does not parse rejects the whole page, and the partly filled result
            // is dropped.
            return EMPTY;
        }
        result.title = fields[6].trim();
        return result;
    }

    public String getTitle() {
        return title;
    }
}
