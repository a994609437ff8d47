/*
 * Opens HttpURLConnections with timeouts and headers, checks a response's content type, and
 * streams a body to a file with progress and cancellation through ProgressCallback.
 */
package com.mivorio.dev137436.app214722;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/** Opens HTTP connections and copies their bodies to files. */
final class HttpHelper {
    /** Told the size of a download and its progress; reportProgress returns true to cancel it. */
    interface ProgressCallback {
        /**
         * Called once before copying; it gets -1 when the server sends no content length.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Sets the size of the copy buffer, and so the largest step between progress reports.
         */
        int getBufferSize();

        /**
         * Called after each chunk with the total bytes written so far.
         */
        boolean reportProgress(long progressBytes);
    }

    private HttpHelper() {
    }

    /** Returns null when the URL is not an http or https one. */
    static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                            int connectTimeout, int readTimeout) throws IOException {
        // A malformed URL throws MalformedURLException, which is an IOException.
        URLConnection connection = new URL(url).openConnection();
        // Schemes such as file or ftp yield other connection types, so the caller gets null.
        if (!(connection instanceof HttpURLConnection))
            return null;
        HttpURLConnection conn = (HttpURLConnection) connection;
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (accept != null)
            conn.setRequestProperty("Accept", accept);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet())
                conn.setRequestProperty(header.getKey(), header.getValue());
        }
        return conn;
    }

    /** True when the response's content type, without its parameters, is one of types. */
    static boolean hasUnacceptableContentType(HttpURLConnection conn, Collection<String> types) {
        String contentType = conn.getContentType();
        if (contentType == null)
            return false;
        // Drops parameters and case: "Text/HTML; charset=utf-8" becomes "text/html".
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String type : types) {
            if (type.equalsIgnoreCase(mimeType))
                return true;
        }
        return false;
    }

    /** Copies the body to file; a cancelled copy deletes the part written. */
    static void downloadToFile(HttpURLConnection conn, File file, ProgressCallback callback) throws IOException {
        try {
            InputStream in = conn.getInputStream();
            callback.setTotalBytes(conn.getContentLength());
            OutputStream out = new FileOutputStream(file);
            boolean cancelled = false;
            try {
                byte[] buffer = new byte[callback.getBufferSize()];
                long done = 0;
                // Cancellation is checked before each read, so after reportProgress returns true
                // nothing more is read.
                for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    cancelled = callback.reportProgress(done);
                }
            } finally {
                // Both streams close even when a write or read throws.
                out.close();
                in.close();
            }
            // Only a cancelled copy deletes its file.
            if (cancelled)
                file.delete();
        } finally {
            // Disconnects on every path, including a failure to open the input stream.
            conn.disconnect();
        }
    }
}
