package com.mivorio.dev230101.app214346;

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

/**
 * Downloads a file over HTTP(S) at once, on the calling thread, which must be a worker thread.
 */
public final class DownloadManager {
    private static final int TIMEOUT_MS = 30000;

    /**
     * Follows a download: its size, and the bytes read so far after each chunk.
     */
    public interface ProgressCallback {
        /**
         * The size of the chunks that are read between two onProgress calls. Asked once, after
         * setTotalBytes.
         */
        int getBufferSize();

        /**
         * Called after each chunk with the number of bytes read so far; answers true to stop the
         * download.
         */
        boolean onProgress(long bytesDownloaded);

        /**
         * The size of the file from the server's Content-Length; 0 when the server gives none.
         */
        void setTotalBytes(long totalBytes);
    }

    private DownloadManager() {
    }

    /**
     * Downloads uri into the file to, asking for acceptHeader. An answer other than 2xx, or one
     * whose content type is listed in unacceptableTypes, gives an IOException and no file. When
     * callback.onProgress answers true, or the download fails midway, the partial file is
     * deleted.
     */
    public static void enqueue(String uri, File to, String acceptHeader, Collection<String> unacceptableTypes, ProgressCallback callback) throws IOException {
        URLConnection urlConnection = new URL(uri).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP address: " + uri);
        }

        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                throw new IOException("HTTP " + responseCode + " for " + uri);
            }

            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                }
            }

            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            byte[] buffer = new byte[callback.getBufferSize()];

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                long soFar = 0;
                boolean stop = false;
                boolean end = false;
                while (!stop && !end) {
                    // Fills one chunk, or what is left of the file.
                    int filled = 0;
                    while (filled < buffer.length) {
                        int count = in.read(buffer, filled, buffer.length - filled);
                        if (count == -1) {
                            end = true;
                            break;
                        }
                        filled += count;
                    }
                    out.write(buffer, 0, filled);
                    soFar += filled;
                    stop = callback.onProgress(soFar);
                }
                complete = !stop;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
