package com.zalrivio;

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
 * Fetches a URL into a file over HTTP.
 */
final class DownloadUtils {

    interface ProgressCallback {
        /**
         * @return how many bytes to read between two progress reports
         */
        int getBufferSize();

        /**
         * @param totalBytes the length of the download, or 0 when it is unknown
         */
        void setTotalBytes(long totalBytes);

        /**
         * @return true to stop the download
         */
        boolean onProgress(long bytesDownloaded);
    }

    private DownloadUtils() {
    }

    /**
     * Downloads url to file. The bytes go to a file beside it, which takes its place only once the
     * download is complete, so a failed or stopped download leaves nothing at the path.
     *
     * @throws IOException on a failed transfer, an answer other than 2xx, or a Content-Type
     *                     listed in unacceptableMimeTypes
     */
    static void download(final String url, final File file, final String accept,
                         final Collection<String> unacceptableMimeTypes, final ProgressCallback callback)
        throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The same ".part" suffix as AudioCacheMap.getTempPath, so song.mp3 downloads into
        // song.mp3.part.
        File part = new File(file.getPath() + ".part");
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx answers pass; a 404, for example, throws before anything is written.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String type = connection.getContentType();
            // Only the media type before any ';' is compared, trimmed and lower-cased. "Text/HTML;
            // charset=utf-8" matches the entry "text/html", so the entries must be lower case.
            if (type != null && unacceptableMimeTypes != null
                && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type + " for " + url);
            }
            // getContentLengthLong gives -1 for an unknown length, which is passed on as 0.
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Reports once at least getBufferSize bytes have come in since the last
                    // report. If every read fills the 8192-byte buffer and the size is 20000,
                    // reports fall at 24576, 49152 and so on. A size of 0 reports after every
                    // read.
                    if (done - reported >= callback.getBufferSize()) {
                        reported = done;
                        stopped = callback.onProgress(done);
                    }
                }
                // A final report covers any bytes left since the last one, so the callback sees
                // the full count unless it stopped the download.
                if (!stopped && reported != done) {
                    stopped = callback.onProgress(done);
                }
            }
            // A stop is not an error: the method returns normally and nothing is left at the path.
            if (!stopped && !part.renameTo(file)) {
                throw new IOException("Cannot move " + part + " to " + file);
            }
        } finally {
            // Runs on every path. After a successful rename the part file no longer exists, so
            // this deletes nothing.
            part.delete();
            connection.disconnect();
        }
    }
}
