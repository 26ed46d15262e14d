/*
 * Downloads one media file, with an optional separate audio track, on an AsyncTask background
 * thread through retrying HTTP connections. doInBackground looks up missing URLs through the
 * server API and opens both connections to add up their Content-Length. It then asks the media
 * package for a disk bank of that size and streams audio first, then video, into fixed
 * "incomplete" files on that bank. Progress and the final DownloadResult go to the media package,
 * the result only if no cancel was requested. cancelAndFreeResources only sets a volatile flag
 * that the copy loop checks before each chunk.
 */
package media.topaz.core.media.downloaders;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import media.topaz.core.data.DiskBank;
import media.topaz.core.data.FileStatus;
import media.topaz.core.data.GetMediaFileUrlsResponse;
import media.topaz.core.media.MediaPackageThreadSafe;

/**
 * State on each stage can rise only , changing phases:
 *  -    downloader starts
 *  -    gets content length
 *  -    chooses the disk
 *  -    downloads the file
 *  -    fires event on success/fail
 */

public class AsyncTaskDownloader extends AsyncTask<DownloadParams, Void, DownloadResult> implements Downloader {
    private static final String TAG = "AsyncTaskDownloader";

    private DownloadParams params;

    /**
     * Set from any thread by cancelAndFreeResources; volatile so the background thread sees the
     * change between reads.
     */
    private volatile boolean cancelled = false;

    /**
     * Sum of the video and audio Content-Length; stays -1 until both connections are open, and
     * appears in error messages.
     */
    private long downloadSize = -1;
    /**
     * Counts across both files, so progress runs from 0 to downloadSize over audio and then video.
     */
    private long bytesRead = 0; // total
    /**
     * Byte count at the last progress report; -1 forces a report after the first chunk.
     */
    private long lastTrigger = -1;

    private MediaPackageThreadSafe mediaPackage;

    private AsyncTaskDownloader(MediaPackageThreadSafe mediaPackage) {
        this.mediaPackage = mediaPackage;
    }

    /**
     * execute queues the task on AsyncTask's default executor; the returned handle can only
     * request a cancel.
     */
    public static Downloader start(MediaPackageThreadSafe mediaPackage, DownloadParams params) {
        AsyncTaskDownloader inst = new AsyncTaskDownloader(mediaPackage);
        inst.execute(params);
        return inst;
    }

    /** Does not wait for actual cancellation. Call is *ASYNC* */
    public void cancelAndFreeResources() {
        cancelled = true;
    }

    @Override
    protected DownloadResult doInBackground(DownloadParams... taskParams) {
        params = taskParams[0];

        DownloadResult result = new DownloadResult();
        result.fileId = params.fileId;

        // Removes partial files left on any bank before one is chosen, because the partial file
        // names are fixed per bank.
        cleanIncompleteDownloads();

        SmartHttpConnection videoStream = null;
        SmartHttpConnection audioStream = null;
        DiskBank selectedBank = null;
        try {
            if (params.url == null) {
                GetMediaFileUrlsResponse urlsResponse = mediaPackage.getServerApi().getMediaFileUrls(params.fileId); // sync, can block
                params.url = urlsResponse.url;
                params.audioUrl = urlsResponse.audioUrl;
            }

            // Reports 0 of 1 byte before any length is known, so the file shows as started.
            mediaPackage.onDownloadProgress(params.fileId, 1L, 0L);
            videoStream = new SmartHttpConnection(params.url);

            try {
                if (params.audioUrl != null) {
                    audioStream = new SmartHttpConnection(params.audioUrl);
                }
                // Both lengths are valid here, because a connection without a parsable
                // Content-Length throws in its constructor.
                downloadSize = videoStream.getContentLength() + (audioStream != null ? audioStream.getContentLength() : 0);
                result.size = downloadSize;

                Log.d("Files_lifecycle", "Asking bank for " + params.fileId + " of " + downloadSize + " bytes");
                selectedBank = mediaPackage.getBankToSave(downloadSize);
                if (selectedBank == null) {
                    Log.d("Files_lifecycle", "Setting no disk for " + params.fileId);
                    result.status = FileStatus.noDisk;
                } else {
                    result.bankId = selectedBank.getId();
                    boolean success = true;
                    if(audioStream != null){
                        result.localAudioPath = getIncompleteAudioFileName(selectedBank);
                        success = downloadFile(audioStream, result.localAudioPath); // blocking
                    }
                    // Video starts only if the audio copy ended without a cancel.
                    if (success) {
                        result.localPath = getIncompleteVideoFileName(selectedBank);
                        success = downloadFile(videoStream, result.localPath); // blocking
                    }
                    if(success) {
                        result.status = FileStatus.downloaded;
                    }else{
                        // Reached only on cancel, since I/O errors throw instead; both partial
                        // files are removed and status stays unset.
                        if(result.localPath != null)
                            deleteOwnFile(result.localPath);
                        if(result.localAudioPath != null)
                            deleteOwnFile(result.localAudioPath);
                    }
                }
            } finally {
                // Runs even when no bank was chosen or the audio connection failed, so every opened
                // connection is closed.
                videoStream.close();
                if (audioStream != null) audioStream.close();
            }
        } catch (IOException | MediaRuntimeException e) {
            result.status = FileStatus.failed;
            result.errorMessage = e.toString() + " fileId=" + params.fileId + " size=" + downloadSize + " selectedBank=" + (selectedBank != null ? selectedBank.getId() : "NULL");
            Log.e(TAG, e.toString());
            e.printStackTrace();

            // Drops partial files on every bank, including the one just written.
            cleanIncompleteDownloads();
        }

        // A cancelled download reports nothing; clearing mediaPackage releases the task's
        // reference to it.
        if (!cancelled)
            mediaPackage.onDownloadComplete(result);

        mediaPackage = null;
        return null;
    }

    /**
     * Copies the stream into targetFile in chunks of up to 1 MiB and returns false only when a
     * cancel comes before or during the copy. The file and the connection are closed on every
     * exit, so the caller's later close of the same connection finds nothing open.
     */
    private boolean downloadFile(SmartHttpConnection in, String targetFile) throws IOException {
        boolean cancelledOnProgress = false;

        OutputStream output = null;
        try {
            if(cancelled){
                cancelledOnProgress = true;
                return false;
            }

            output = new FileOutputStream(targetFile);

            byte data[] = new byte[1048576];
            int count;
            while ((count = in.read(data)) != -1) {
                if (cancelled) {
                    cancelledOnProgress = true;
                    break;
                }

                output.write(data, 0, count);
                bytesRead += count;
                // Limits reports to about one per 100 KiB: with 40960-byte reads and a report at
                // 40960, the next comes at 163840, the first count above 40960 + 102400.
                if(lastTrigger == -1 || lastTrigger < bytesRead - 100*1024) {
                    mediaPackage.onDownloadProgress(params.fileId , downloadSize, bytesRead);
                    lastTrigger = bytesRead;
                }
            }
            // One last report after end of stream makes sure the final bytes are shown.
            if (!cancelledOnProgress) {
                mediaPackage.onDownloadProgress(params.fileId , downloadSize, bytesRead);
                lastTrigger = bytesRead;
            }
        } finally {
            if (output != null) {
                output.close();
            }
            in.close();
        }
        return !cancelledOnProgress;
    }

    private String getIncompleteVideoFileName(DiskBank bank){
        // The name is fixed per bank, so cleanIncompleteDownloads can find the file without
        // remembering past downloads.
        return bank.getPath() + "/" + "incomplete";
    }

    private String getIncompleteAudioFileName(DiskBank bank){
        return bank.getPath() + "/" + "incomplete-audio";
    }

    private void cleanIncompleteDownloads() {
        for(DiskBank bank : mediaPackage.queueGetBanks()) {
            deleteOwnFile(getIncompleteVideoFileName(bank));
            deleteOwnFile(getIncompleteAudioFileName(bank));
        }
    }

    private void deleteOwnFile(String filePath) {
        File file = new File(filePath);
        // The boolean returned by delete is ignored; only a SecurityException is logged.
        if (file.exists()) {
            try {
                file.delete();
            } catch (SecurityException e) {
                Log.e(TAG, "Cannot delete own file " + filePath);
            }
        }
    }
}
