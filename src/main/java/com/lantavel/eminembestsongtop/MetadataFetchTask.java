package com.lantavel.eminembestsongtop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status page, SHOUTCAST's 7.html at the root of the stream's server, into
 * TrackMetadata. The page's body is "current listeners,stream status,peak listeners,max
 * listeners,unique listeners,bitrate,song title". A page it can't read is reported through
 * onError with the stream's URL, which the screens keep (lastBadUrl) so as not to ask again, and
 * one of the ERROR_ codes.
 */
public final class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {

    public interface DownloadListener {
        void onMetadata(TrackMetadata metadata);

        void onError(String url, int code);
    }

    /** The server answered with a page that isn't a status page. */
    public static final int ERROR_NOT_STATUS_PAGE = -1;
    /** No page came: no connection, a time-out or an address that isn't one. */
    public static final int ERROR_NO_PAGE = -2;
    /** The server answered with an HTTP error: it has no status page. */
    public static final int ERROR_HTTP = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    /** A status page is a line; a server that streams audio instead is read no further. */
    private static final int MAX_PAGE_BYTES = 8192;
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final DownloadListener listener;
    private String url;
    /**
     * Set only when doInBackground returns null, and read in onPostExecute.
     */
    private int error;

    public MetadataFetchTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // Kept for onPostExecute, which reports it with the error.
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // A SHOUTCAST server sends a player the stream, and a browser the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // Any status other than 200 is reported as ERROR_HTTP.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP;
                    return null;
                }
                TrackMetadata metadata = parse(read(connection.getInputStream()));
                if (metadata == null) {
                    error = ERROR_NOT_STATUS_PAGE;
                }
                return metadata;
            } finally {
                // Runs on every return path, the null returns included.
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_NO_PAGE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            // Runs on the main thread.
            listener.onMetadata(metadata);
        } else {
            listener.onError(url, error);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // The cap is checked before each read, so the page can pass it by up to one buffer: at
        // most 8192 + 1023 = 9215 bytes.
        while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
            page.write(buffer, 0, count);
        }
        in.close();
        // A page cut at the cap may end mid-character; the decoder puts a replacement character
        // there.
        return page.toString("UTF-8");
    }

    private static TrackMetadata parse(String page) {
        // Only the first body counts. A page cut before </body> gives no match and ends as
        // ERROR_NOT_STATUS_PAGE.
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The song title may itself hold commas.
        String[] fields = body.group(1).split(",", 7);
        // For example, "12,1,40,100,9,128,Artist - Song, Live" gives the title "Artist - Song,
        // Live". Fewer than seven fields is no status page.
        if (fields.length < 7) {
            return null;
        }
        try {
            // A non-integer in any of the first six fields rejects the whole page.
            return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
