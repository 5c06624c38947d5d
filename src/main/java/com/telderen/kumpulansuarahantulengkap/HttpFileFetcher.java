/*
 * Downloads one URL to disk in a single blocking call, with 30-second connect and read timeouts.
 * The status and content type are checked before any body byte is read. The body is then streamed
 * through a buffer whose size the callback chooses, and the callback both receives progress and
 * can cancel. Callers must run it off the main thread, since the network I/O blocks.
 */
package com.telderen.kumpulansuarahantulengkap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Fetches a URL into a file with a plain HttpURLConnection. */
public class HttpFileFetcher {

    public interface ProgressCallback {
        /** Bytes fetched between two onProgress calls. */
        int getBufferSize();

        /** Returns true to cancel the fetch. */
        boolean onProgress(long bytes);

        /** The announced length, -1 when unknown. */
        void setTotalBytes(long total);
    }

    /**
     * Fetches url into dest. An error answer or an unacceptable content type throws. The bytes go
     * to a part file that becomes dest only when complete, so dest never holds a partial file; a
     * cancel removes the part file and returns without dest.
     */
    static void downloadFile(String url, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes,
                             ProgressCallback cb) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File part = new File(dest.getPath() + ".part");
        boolean complete = false;
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // Any non-2xx code, including a 3xx that was not followed, throws before the part file
            // is created.
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Example: "text/html; charset=UTF-8" becomes "text/html" before the lookup, so
                // the collection must hold lowercase bare types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
            }
            // getContentLength returns -1 when the length is unknown or too large for an int.
            cb.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[cb.getBufferSize()];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                long bytes = 0;
                int filled = 0;
                int read = 0;
                // The buffer is filled across several reads and written only when full or at end
                // of stream. onProgress therefore sees totals in whole buffers, except for the
                // last one. Example: with a buffer of 8192 bytes, a 20000-byte body reports 8192,
                // 16384, then 20000.
                while (read != -1) {
                    read = in.read(buffer, filled, buffer.length - filled);
                    if (read > 0)
                        filled += read;
                    if (filled == buffer.length || (read == -1 && filled > 0)) {
                        out.write(buffer, 0, filled);
                        bytes += filled;
                        filled = 0;
                        if (cb.onProgress(bytes))
                            return;
                    }
                }
            } finally {
                // Closed before the rename, so all data is flushed and the file is no longer open
                // when renameTo runs.
                out.close();
                in.close();
            }
            if (!part.renameTo(dest))
                throw new IOException("Cannot write " + dest);
            complete = true;
        } finally {
            connection.disconnect();
            // Runs on an error, a cancel or a failed rename. dest itself is never touched here.
            if (!complete)
                part.delete();
        }
    }
}
