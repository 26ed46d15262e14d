/*
 * Wraps a single HTTP GET for one URL so that a failed read can resume, after a one-second pause,
 * from the bytes already received by using a Range request. The constructor connects at once and
 * requires a Content-Length header. read counts bytes and on IOException calls resume, which
 * reconnects with Range bytes=downloadedBytes- and rejects a plain 200 response. Retries continue
 * as long as each resume brings new bytes, and stop after five in a row that bring none. A static
 * getContentLength does a one-off header lookup used by DmDownloader.
 */
package media.topaz.core.media.downloaders;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Smart http read trials:
 * do <= $SEQUENTIAL_RESUME_AMOUNT times, if read nothing
 * do/retry infinitely, if read anything
 */

class SmartHttpConnection {
    private final static int SEQUENTIAL_RESUME_AMOUNT = 5;

    private InputStream input = null;
    private HttpURLConnection connection = null;
    private String url = null;
    private long contentLength;

    private long downloadedBytes = 0;
    /**
     * The value of downloadedBytes at the last resume that followed progress; read compares it
     * with the current count to tell whether a retry got anywhere.
     */
    private long lastResumeWhenDownloadedBytes = 0;
    private long sequentialTriesAmount = 0;

    SmartHttpConnection(String url) throws IOException {
        this.url = url;
        openConnection();
    }

    private void openConnection() throws IOException {
        URL url = new URL(this.url);
        connection = (HttpURLConnection) url.openConnection();
        // Identity encoding keeps the body uncompressed, so Content-Length matches the bytes read.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.connect();

        String contentLengthHeader = connection.getHeaderField("Content-Length");
        try {
            // A missing header gives null, which parseLong also rejects with
            // NumberFormatException.
            contentLength = Long.parseLong(contentLengthHeader);
        } catch (NumberFormatException e) {
            contentLength = -1;
        }

        if (contentLength == -1) {
            int httpStatus = connection.getResponseCode();
            // The connection is closed before throwing, so it is not left open.
            close();

            throw new MediaRuntimeException("Cannot allocate disk, because cannot get Content-Length: "
                    + contentLengthHeader + ", http-status=" + httpStatus + ", url=" + this.url);
        }
    }

    void close() throws IOException {
        if (input != null) {
            input.close();
            input = null;
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    long getContentLength() {
        return contentLength;
    }

    private boolean mayTryAgain() {
        // After a failure at 0 bytes, each resume raises sequentialTriesAmount; at 5 with still 0
        // bytes both tests fail and the error is thrown again. Any new bytes since the last resume
        // allow another try.
        return downloadedBytes > lastResumeWhenDownloadedBytes || sequentialTriesAmount < SEQUENTIAL_RESUME_AMOUNT;
    }

    int read(byte[] data) throws IOException {
        try {
            // The stream is taken lazily, so after a resume the next call reads from the new
            // connection.
            if (input == null)
                input = connection.getInputStream();

            int count = input.read(data);
            if (count != -1)
                downloadedBytes += count;
            return count;
        } catch (IOException e) {
            if (!mayTryAgain())
                throw e;

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            resume();
            // Retries by recursion on the new connection; an IOException thrown by resume itself
            // is not caught here and leaves read.
            return read(data);
        }
    }

    private void resume() throws IOException {
        close();

        // Example: failing at 300 bytes after a resume at 0 sets tries to 1 and records 300;
        // failing again at 300 raises tries to 2.
        if (downloadedBytes == lastResumeWhenDownloadedBytes)
            sequentialTriesAmount++;
        else {
            sequentialTriesAmount = 1;
            lastResumeWhenDownloadedBytes = downloadedBytes;
        }

        URL url = new URL(this.url);
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Accept-Encoding", "identity");
        // Asks for the rest of the body, starting at the first byte not yet received.
        connection.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
        connection.connect();
        // A server that ignores the range answers 200 with the whole file, which is not the tail.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            throw new IOException("Range not served, http-status=200, url=" + this.url);
        }
    }

    static long getContentLength(String url) throws IOException {
        URL urlObject = new URL(url);
        HttpURLConnection sizeConnection = (HttpURLConnection) urlObject.openConnection();
        // A GET whose body is never read; only the status and headers are used.
        sizeConnection.setRequestMethod("GET");
        sizeConnection.setInstanceFollowRedirects(true);
        sizeConnection.setConnectTimeout(60000); //set timeout to 60 seconds
        sizeConnection.setReadTimeout(60000);
        sizeConnection.setRequestProperty("Accept-Encoding", "identity");

        int httpSizeStatus = sizeConnection.getResponseCode();
        try {
            if (httpSizeStatus != HttpURLConnection.HTTP_OK) {
                throw new MediaRuntimeException("Cannot allocate disk, because cannot get HEAD response"
                        + ", http-status=" + httpSizeStatus + ", url=" + url);
            }

            String contentLengthHeader = sizeConnection.getHeaderField("Content-Length");
            long contentLength = -1;
            try {
                contentLength = Long.parseLong(contentLengthHeader);
            } catch (NumberFormatException e) {
            }

            if (contentLength == -1) {
                throw new MediaRuntimeException("Cannot allocate disk, because cannot get Content-Length: "
                        + contentLengthHeader + ", http-status=" + httpSizeStatus + ", url=" + url);
            }
            return contentLength;
        } finally {
            // Disconnects both on success and when either exception above is thrown.
            sizeConnection.disconnect();
        }
    }
}
