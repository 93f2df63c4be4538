package com.VALLELIA.JennieSoloMp3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP, reporting its progress.
 */
public final class HttpDownloader {

    /** Told of a download's size and progress; it can stop the download. */
    public interface ProgressCallback {

        /** The number of bytes between two progress reports. */
        int getMinimumProgressStep();

        /** Reports the bytes downloaded so far; true stops the download. */
        boolean reportProgress(long bytesDownloaded);

        /** The size of the download, before any progress is reported; -1 when unknown. */
        void setTotalBytes(long bytes);
    }

    private HttpDownloader() {
    }

    /**
     * Downloads fromUri into toFile, asking for acceptHeader. The file is written only once the
     * whole body has arrived; a stopped or failed download leaves no file.
     *
     * @return true when the file was downloaded, false when the callback stopped it
     * @throws IOException on an HTTP error status, a MIME type in notAcceptable, or a failed transfer
     */
    public static boolean download(String fromUri, File toFile, String acceptHeader, Collection<String> notAcceptable,
                                   ProgressCallback callback) throws IOException {

        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // Example: "song.mp3" downloads first into "song.mp3.part" beside it.
        File partFile = new File(toFile.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // This sends the request, so Accept must be set before it. Statuses below 400 go on.
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            // "Audio/MPEG; charset=x" becomes "audio/mpeg", and a missing type becomes "". Entries
            // of notAcceptable must be lowercase.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
            if (notAcceptable != null && notAcceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // -1 when the server sends no length.
            long total = connection.getContentLengthLong();
            callback.setTotalBytes(total);
            long done = 0;
            long lastReport = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(partFile);
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        // The step is asked for on every read; a step of 0 or less reports after
                        // every read.
                        if (done - lastReport >= callback.getMinimumProgressStep()) {
                            lastReport = done;
                            if (callback.reportProgress(done)) {
                                // The finally blocks still close the streams and delete the
                                // partial file.
                                return false;
                            }
                        }
                    }
                }
                finally {
                    out.close();
                }
            }
            finally {
                in.close();
            }
            // A last report covers the bytes since the previous one, so the callback always sees
            // the full count.
            if (done != lastReport && callback.reportProgress(done)) {
                return false;
            }
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
            return true;
        }
        finally {
            connection.disconnect();
            // After a successful rename nothing is left to delete; otherwise this removes the
            // partial body, which is why a stopped or failed download leaves no file.
            partFile.delete();
        }
    }
}
