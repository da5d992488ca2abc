package com.welnerex.family;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (7.html) of the server a live stream comes from: current listeners, on
 * air, peak listeners, most listeners, distinct listeners, bitrate and the song on air. A failed
 * read is told to the listener as an error with the stream's URL, and the look-up then ends with
 * the empty result.
 */
public class Downloader extends TrackInfoTask<String, DownloadResult> {
    /** The server could not be reached or did not answer. */
    static final int ERROR_UNREACHABLE = -1;
    /** The page was not a status page. */
    static final int ERROR_UNREADABLE = -3;

    public interface Listener {
        void onSuccess(DownloadResult result);

        void onError(String url, int statusCode);
    }

    private final Listener listener;
    private String url;
    private int statusCode;

    public Downloader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                statusCode = connection.getResponseCode();
                if (statusCode != HttpURLConnection.HTTP_OK)
                    return null;
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; )
                        page.write(buffer, 0, n);
                }
                return parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            statusCode = ERROR_UNREACHABLE;
            return null;
        }
    }

    private DownloadResult parse(String page) {
        int start = page.toLowerCase().indexOf("<body>");
        int end = page.toLowerCase().indexOf("</body>");
        if (start < 0 || end < start) {
            statusCode = ERROR_UNREADABLE;
            return null;
        }
        String[] fields = page.substring(start + 6, end).split(",", 7);
        try {
            DownloadResult result = new DownloadResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.totalListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.song = fields[6].trim();
            return result;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            statusCode = ERROR_UNREADABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == null)
            listener.onError(url, statusCode);
        listener.onSuccess(result != null ? result : DownloadResult.empty());
    }
}
