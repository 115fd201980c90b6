package com.lantavel.eminembestsongtop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file, reporting its progress to a listener that can stop the transfer.
 */
public final class UrlDownloader {

    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        /**
         * Called each time another chunk has arrived; returning true stops the transfer.
         */
        boolean onProgress(long progressBytes);

        int getChunkSize();
    }

    private UrlDownloader() {
    }

    /**
     * Sends the accept header and refuses a response of one of the unacceptable MIME types before
     * anything is written. A transfer that fails or is stopped deletes the file it began, so no
     * partial file is left to be taken for a finished one.
     */
    public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        // Opening the connection sends nothing yet; the request goes out at getResponseCode().
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        OutputStream out = null;
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // Any status but 200 throws, redirects and 206 included, before the file is created.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException(responseCode + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the media type is compared, so "audio/mpeg; charset=x" matches
                // "audio/mpeg", case-insensitively.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                    }
                }
            }
            // -1 when the server does not give a length.
            listener.setTotalBytes(connection.getContentLength());
            InputStream in = connection.getInputStream();
            out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // The first report comes once the chunk size has arrived; the sum is a long, so a
                // chunk size of Integer.MAX_VALUE cannot overflow it.
                long nextReport = listener.getChunkSize();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Reports follow at least one chunk apart, not exactly on the boundary: with
                    // chunk 10000 and 8192-byte reads, the first comes at 16384, the next at or
                    // after 26384.
                    if (progressBytes >= nextReport) {
                        if (listener.onProgress(progressBytes)) {
                            // complete stays false, so the outer finally deletes the partial file.
                            return;
                        }
                        nextReport = progressBytes + listener.getChunkSize();
                    }
                }
                complete = true;
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
            // When out is null the file was never opened, so nothing is deleted; a file that was
            // opened is kept only after the stream reached its end.
            if (out != null && !complete) {
                file.delete();
            }
        }
    }
}
