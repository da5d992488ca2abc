package com.welnerex.family;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP. The body is copied in blocks of the size the callback asks
 * for, and the callback hears of the bytes so far after each block; when it answers true the
 * fetch stops. A file that was not fetched whole is not kept.
 */
public class FileFetcher {

    public interface ProgressCallback {
        /** Bytes copied between two progress reports; read once the total size is known. */
        int getBufferSize();

        /** Returns true to stop the fetch. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    public static void fetch(String fromUrl, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                             ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUrl).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUrl);
            String contentType = connection.getContentType();
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUrl);
            callback.setTotalBytes(connection.getContentLength());
            if (file.getParentFile() != null)
                file.getParentFile().mkdirs();
            boolean whole = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[callback.getBufferSize()];
                long total = 0;
                while (true) {
                    int filled = 0;
                    for (int n; filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) > 0; )
                        filled += n;
                    out.write(buffer, 0, filled);
                    total += filled;
                    if (callback.onProgress(total))
                        break;
                    if (filled < buffer.length) {
                        whole = true;
                        break;
                    }
                }
            } finally {
                if (!whole)
                    file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
