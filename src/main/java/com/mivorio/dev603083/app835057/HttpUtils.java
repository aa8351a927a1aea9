package com.mivorio.dev603083.app835057;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP GET requests and downloads to a file.
 */
public class HttpUtils {
    public interface DownloadListener {
        /** How many bytes pass between two progress reports. */
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    /**
     * Opens a GET request with the Accept header and, when not null, the User-Agent header.
     * Throws an IOException that names the status when the server answers with an error.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        int status = connection.getResponseCode();
        if (status >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
        }
        return connection;
    }

    /**
     * True when the answer's content type is one of the given MIME types.
     */
    public static boolean matchesContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType != null) {
            String mimeType = contentType.split(";")[0].trim();
            for (String type : mimeTypes) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes the answer's body to the file, reporting progress to the listener. Returns true when
     * the whole body was written; a download that is stopped or fails leaves no file.
     */
    public static boolean download(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
        listener.setTotalBytes(connection.getContentLength());
        boolean complete = false;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long progressBytes = 0;
            long nextReport = listener.getProgressInterval();
            boolean stopped = false;
            for (int count; !stopped && (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
                progressBytes += count;
                if (progressBytes >= nextReport) {
                    stopped = listener.onProgress(progressBytes);
                    nextReport = progressBytes + listener.getProgressInterval();
                }
            }
            complete = !stopped && !listener.onProgress(progressBytes);
        } finally {
            out.close();
            in.close();
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
        return complete;
    }
}
