/*
 * Downloads one media file and its optional audio track through the FileDownloader library, using
 * an AsyncTask only for the blocking setup. doInBackground looks up missing URLs, adds up both
 * Content-Length values from separate GET requests, asks the media package for a disk bank, then
 * queues one library task per track and returns. After that the listener callbacks report summed
 * progress and finish the download once the set of unfinished tasks is empty; that set is also the
 * lock they share. endDownload delivers the DownloadResult unless a cancel was requested, then
 * drops the media package reference.
 */
package media.topaz.core.media.downloaders;

import android.os.AsyncTask;
import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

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

public class DmDownloader extends AsyncTask<DownloadParams, Void, DownloadResult> implements Downloader {
    private static final String TAG = "DmDownloader";

    private DownloadParams params;

    /**
     * Read only in endDownload and when the last task completes, where it makes the finished files
     * get deleted.
     */
    private volatile boolean cancelled = false;

    /**
     * Sum of both tracks' Content-Length; stays -1 in error messages if a length lookup fails.
     */
    private long downloadSize = -1;

    /** Bytes of this file's tasks that have completed, so progress still counts them. */
    private long completedBytes = 0;

    private MediaPackageThreadSafe mediaPackage;

    private DmDownloader(MediaPackageThreadSafe mediaPackage) {
        this.mediaPackage = mediaPackage;
        // Called for each instance, so the library is set up with the app context before any task
        // is created.
        FileDownloader.setup(mediaPackage.getContext());
    }

    public static Downloader start(MediaPackageThreadSafe mediaPackage, DownloadParams params) {
        DmDownloader inst = new DmDownloader(mediaPackage);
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

        // Removes partial files left on any bank, since their names are fixed per bank.
        cleanIncompleteDownloads();

        DiskBank selectedBank = null;
        try {
            if (params.url == null) {
                GetMediaFileUrlsResponse urlsResponse = mediaPackage.getServerApi().getMediaFileUrls(params.fileId); // sync, can block
                params.url = urlsResponse.url;
                params.audioUrl = urlsResponse.audioUrl;
            }

            // Each length comes from its own GET that reads only headers; a non-200 status or a
            // missing length throws MediaRuntimeException, caught below.
            downloadSize = SmartHttpConnection.getContentLength(params.url) + (params.audioUrl != null ? SmartHttpConnection.getContentLength(params.audioUrl) : 0);
            result.size = downloadSize;

            Log.d("Files_lifecycle", "Asking bank for " + params.fileId + " of " + downloadSize + " bytes");
            selectedBank = mediaPackage.getBankToSave(downloadSize);
            if (selectedBank == null) {
                Log.d("Files_lifecycle", "Setting no disk for " + params.fileId);
                result.status = FileStatus.noDisk;
            } else {
                result.bankId = selectedBank.getId();
                // willDownload marks the result as in flight; the completed listener turns it into
                // downloaded only if no error has set it to failed.
                result.status = FileStatus.willDownload;

                // Holds the tasks of this file that have not ended, and the result is reported once
                // it is empty. The listeners run on the main thread and wait on its lock until
                // every task of this file is in it.
                final HashSet<BaseDownloadTask> tasks = new HashSet<BaseDownloadTask>();

                // Clears the library's stored task data once for this file, before its first task:
                // clearing pauses every running task, so a second call would pause the video task.
                // Together with setForceReDownload the file is fetched again even if it exists.
                FileDownloader.getImpl().clearAllTaskData();

                synchronized (tasks) {
                    result.localPath = getIncompleteVideoFileName(selectedBank);
                    addToDownloadManager(params.url, result.localPath, selectedBank.getId(), result, tasks);

                    if(params.audioUrl != null) {
                        result.localAudioPath = getIncompleteAudioFileName(selectedBank);
                        addToDownloadManager(params.audioUrl, result.localAudioPath, selectedBank.getId(), result, tasks);
                    }
                }
                // completion is reported by the download listeners
                return null;
            }
        } catch (IOException | MediaRuntimeException e) {
            // Setup failures end here and are reported from the background thread before any task
            // exists.
            endFailed(result, e, selectedBank != null ? selectedBank.getId() : "NULL");
        }

        // Also reached with status noDisk when no bank has room.
        endDownload(result);

        return null;
    }

    /**
     * Marks the result failed with the file id, size and bank for diagnosis, and deletes partial
     * files on every bank; it may run once for each failing task, and the last message is kept.
     */
    private void endFailed(DownloadResult result, Throwable e, String selectedBankId){
        result.status = FileStatus.failed;
        result.errorMessage = e.toString() + " fileId=" + params.fileId + " size=" + downloadSize + " selectedBank=" + selectedBankId;
        Log.e(TAG, e.toString());
        e.printStackTrace();

        cleanIncompleteDownloads();
    }

    /**
     * Runs when the last task ends, or when setup finishes without queuing tasks; it nulls
     * mediaPackage, so nothing may reach it afterwards.
     */
    private void endDownload(final DownloadResult result) {
        if (!cancelled)
            mediaPackage.onDownloadComplete(result);

        mediaPackage = null;
    }

    /**
     * Creates a library task that writes url to path and adds it to tasks before it starts, so no
     * callback can find it missing. Its callbacks share the one result object with the other
     * track.
     */
    private void  addToDownloadManager(String url, final String path, final String selectedBankId, final DownloadResult result, final HashSet<BaseDownloadTask> tasks){
        BaseDownloadTask downloadTask = FileDownloader.getImpl().create(url);
        tasks.add(downloadTask);

        // Forced re-download fetches again even if path exists; progress callbacks come at most
        // every 1500 ms.
        downloadTask.setPath(path)
        .setForceReDownload(true)
        .setCallbackProgressMinInterval(1500)

        .addHeader("Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7")
        .addHeader("Accept-Language: en-us,en;q=0.5")
        .addHeader("Accept-Encoding: gzip, deflate")
        .addHeader("Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
        .addHeader("User-Agent: Mozilla/5.0 (X11; Linux x86_64; rv:10.0) Gecko/20150101 Firefox/47.0 (Chrome)")

        .setListener(new FileDownloadListener() {
            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                // Adds up all unfinished tasks plus the finished ones: with audio done at 200
                // bytes and video at 800 of 1000, it reports 1000 of 1200.
                synchronized (tasks) {
                    // A finished task has already left the set, so its bytes come from
                    // completedBytes.
                    long soFar = completedBytes;
                    long total = completedBytes;
                    for(BaseDownloadTask t : tasks) {
                        soFar += t.getLargeFileSoFarBytes();
                        total += t.getLargeFileTotalBytes();
                    }
                    mediaPackage.onDownloadProgress(params.fileId , total, soFar);
                }
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                synchronized (tasks) {
                    tasks.remove(task);
                    // completedBytes keeps the finished task's size in later progress sums.
                    completedBytes += task.getLargeFileTotalBytes();
                    if(tasks.isEmpty()) {
                        // An earlier error leaves status failed, so a later-completing track does
                        // not turn it into downloaded: if audio fails and video then completes,
                        // the result is still reported as failed.
                        if (result.status == FileStatus.willDownload)
                            result.status = FileStatus.downloaded;
                        // A cancel only takes effect here: the finished files are deleted and
                        // endDownload reports nothing.
                        if (cancelled) {
                            if (result.localPath != null)
                                deleteOwnFile(result.localPath);
                            if (result.localAudioPath != null)
                                deleteOwnFile(result.localAudioPath);
                        }
                        endDownload(result);
                    }
                }
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                // Each failing task rewrites the error and cleans partial files; the result goes
                // out only once the last task has left the set.
                synchronized (tasks) {
                    tasks.remove(task);
                    endFailed(result, e, selectedBankId);
                    if(tasks.isEmpty())
                        endDownload(result);
                }
            }

            @Override
            protected void warn(BaseDownloadTask task) {
            }

        }).start();
    }

    private String getIncompleteVideoFileName(DiskBank bank){
        // The name is fixed per bank, so cleanIncompleteDownloads can find it later.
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
