package media.topaz.core.media;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.LinkedList;

import media.topaz.core.media.downloaders.DownloadParams;
import media.topaz.core.media.downloaders.Downloader;

/**
 * Runs at most one download at a time, in the order ids were first added. tasks holds parameters
 * per id and queue holds the waiting order. There is no locking here; the calls shown arrive under
 * MediaPackageThreadSafe's lock.
 */
class DownloadQueue {
    private MediaPackageThreadSafe mediaPackage;
    private Downloader currentTask;
    private String currentFileId;
    private LinkedHashMap<String, DownloadParams> tasks = new LinkedHashMap<>();
    private LinkedList<String> queue = new LinkedList<>();

    private static final String TAG = "DownloadQueue";

    DownloadQueue(MediaPackageThreadSafe mediaPackage) {
        this.mediaPackage = mediaPackage;
    }

    void add(String id, String url, String audioUrl) {
        // A known id keeps its place and only gets its URLs replaced.
        if (!tasks.containsKey(id)) {
            Log.d("Files_lifecycle", "Queued "+id);

            DownloadParams params = new DownloadParams();
            params.fileId = id;
            params.url = url;
            params.audioUrl = audioUrl;
            tasks.put(id, params);
            queue.add(id);
            goDownload();

        } else {
            Log.d("Files_lifecycle", "Queued again "+id);
            // Repeated adds update the URLs of the queued task.
            DownloadParams params = tasks.get(id);
            params.url = url;
            params.audioUrl = audioUrl;
        }
    }

    void cancel(String id) {
        Log.d("Files_lifecycle", (queue.contains(id) ? "Dequeued " : "Cancelling not queued ") + id);
        queue.remove(id);
        tasks.remove(id);
        // Only the running download needs an explicit stop. Waiting ones just drop out of the
        // queue. A cancelled download never reports, so its slot is freed here for the next one.
        if (id.equals(currentFileId)) {
            currentTask.cancelAndFreeResources();
            onDownloadComplete();
        }
    }

    private void goDownload() {
        if (currentFileId == null) {
            String fileId = queue.poll();
            if (fileId != null) {
                currentFileId = fileId;
                // onDownloadBegin follows start, so the status becomes nowDownloading once the
                // task exists.
                currentTask = tasks.get(fileId).start(mediaPackage);
                mediaPackage.onDownloadBegin(fileId);
            }
        }
    }

    void onDownloadComplete() {
        // The current slot must be cleared before goDownload. Otherwise goDownload sees a task
        // still running and starts nothing. The finished id leaves tasks, so a later add queues it
        // again.
        tasks.remove(currentFileId);
        currentFileId = null;
        currentTask = null;
        goDownload();
    }

}
