package com.VALLELIA.JennieSoloMp3;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its server's Shoutcast status page (/7.html), whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,stream title".
 */
public class MetadataTask extends TrackInfoTask<String> {

    /** A page that is no status page. */
    static final int ERROR_NOT_A_STATUS_PAGE = -1;
    /** The status page could not be fetched. */
    static final int ERROR_UNREACHABLE = -2;
    /** A status page whose figures do not read as numbers. */
    static final int ERROR_BAD_FIGURES = -3;

    /**
     * Told on the main thread: of an error first (with the stream whose status page failed), then
     * of the status read. A status page that cannot be reached reports the stream offline; a page
     * that is no status page gives empty info.
     */
    public interface LoadListener {

        void onLoaded(TrackInfo info);

        void onError(String html, int errorCode);
    }

    private final LoadListener listener;
    private String streamUri;
    private int errorCode;

    public MetadataTask(LoadListener listener) {

        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... streamUris) {

        // Only the first URI is read; any further ones are ignored.
        streamUri = streamUris[0];
        Uri stream = Uri.parse(streamUri);
        String html;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openConnection();
            // Shoutcast serves its status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) bytes.write(buffer, 0, read);
                    html = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                }
                finally {
                    in.close();
                }
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            // An unreachable page gives a new TrackInfo rather than TrackInfo.empty(), which keeps
            // it apart from a page that is no status page.
            errorCode = ERROR_UNREACHABLE;
            return new TrackInfo();
        }
        int start = html.indexOf("<body>");
        int end = html.indexOf("</body>");
        // This also covers a missing "</body>" (end is -1) and a closing tag before the opening
        // one.
        if (start < 0 || end < start) {
            errorCode = ERROR_NOT_A_STATUS_PAGE;
            return TrackInfo.empty();
        }
        // 6 is the length of "<body>". The limit of 7 keeps commas in the title:
        // "12,1,40,100,9,128,Song, Live" gives the title "Song, Live".
        String[] fields = html.substring(start + 6, end).split(",", 7);
        try {
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.streamName = fields.length > 6 ? fields[6].trim() : "";
            return info;
        }
        catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // Fewer than six figures throw ArrayIndexOutOfBoundsException and land here. A missing
            // title alone is allowed and gives "".
            errorCode = ERROR_BAD_FIGURES;
            return TrackInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {

        // errorCode stays 0 on success, so onError comes only after a failure, and always before
        // onLoaded.
        if (errorCode != 0) listener.onError(streamUri, errorCode);
        listener.onLoaded(info);
    }
}
