/*
 * Opens the connection and rejects a non-2xx status or an unwanted content type before creating
 * the file. It then reports the total length and copies the body in reads of up to 8192 bytes.
 * Progress is reported in steps of at least the callback's minimum, and the callback can stop the
 * copy.
 */
package com.jalvaro.laguonedirection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP, reporting its progress.
 */
final class HttpDownloader {

    interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        /**
         * @return true to stop the download
         */
        boolean onProgress(long progressBytes);

        int getMinProgressStep();
    }

    private HttpDownloader() {
    }

    /**
     * @throws IOException when the server answers with an error status or with a MIME type in
     *                     unacceptableMimeTypes, or the transfer fails
     */
    static void download(String fromUri, File file, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            // Integer division lets 200 to 299 through; for example, 404 / 100 is 4.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg" before the lookup, so
                // the set must hold lowercase types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // getContentLength gives -1 when the length is unknown, and the callback receives that
            // value as it is.
            callback.setTotalBytes(connection.getContentLength());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                int read;
                // Bytes after the last report are never reported, so the final progress can be
                // below the total.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (done - reported >= callback.getMinProgressStep()) {
                        reported = done;
                        if (callback.onProgress(done)) {
                            // Returning closes both streams and disconnects, and the partly
                            // written file remains.
                            return;
                        }
                    }
                }
            }
        } finally {
            // Runs on every exit, whether the method returns or throws.
            connection.disconnect();
        }
    }
}
