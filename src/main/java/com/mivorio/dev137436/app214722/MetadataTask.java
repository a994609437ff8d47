/*
 * Fetches the 7.html status page from the host and port of a stream URL in doInBackground, parses
 * it into a ResolveResult and hands that to the Callback given at construction. I/O and URL errors
 * end in ResolveResult.empty() instead of an exception, so the callback gets a result either way.
 */
package com.mivorio.dev137436.app214722;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the 7.html status page of the Shoutcast server that serves a live stream. */
public class MetadataTask extends LoadTask<String, ResolveResult> {

    public interface Callback {
        void onMetadataLoaded(ResolveResult result);
    }

    private final Callback callback;

    public MetadataTask(Callback callback) {
        this.callback = callback;
    }

    /** Any failure gives ResolveResult.empty(). */
    @Override
    protected ResolveResult doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // Shoutcast servers give the page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reading stops at end of stream or once 64 KiB are held; the size is checked before
            // each write, so the page can grow by up to 1023 more bytes.
            for (int n = in.read(buffer); n != -1 && page.size() < 65536; n = in.read(buffer)) {
                page.write(buffer, 0, n);
            }
            return ResolveResult.parse(page.toString("UTF-8"));
        } catch (IOException | ClassCastException e) {
            return ResolveResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ResolveResult result) {
        callback.onMetadataLoaded(result);
    }
}
