/*
 * Acts as a facade that owns the storage tracker, physical-file manager, download queue and
 * media-file manager, and runs calls into them under its own monitor. Public queue methods serve
 * the web app. Package-level callbacks come back from the download queue, downloaders,
 * PhysicalFilesManager and StorageTracker and are routed to the matching manager. Events reach
 * WebAppFeatures through a weak reference, so they are dropped once that object has been
 * collected.
 */
package media.topaz.core.media;

import android.content.Context;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import media.topaz.core.core.ServerApiThreadSafe;
import media.topaz.core.core.WebAppFeatures;
import media.topaz.core.data.DiskBank;
import media.topaz.core.data.MediaFile;
import media.topaz.core.media.downloaders.DownloadResult;

public class MediaPackageThreadSafe implements StorageTrackerEvents {
    private StorageTracker storageTracker;
    private PhysicalFilesManager physicalFilesManager;
    private DownloadQueue downloadQueue;
    private MediaFilesManager mediaFilesManager;
    private WeakReference<WebAppFeatures> webAppFeatures = new WeakReference<>(null);
    private ServerApiThreadSafe serverApi;
    private Context context;

    public MediaPackageThreadSafe(Context context, WebAppFeatures webAppFeatures)
    {
        storageTracker = new StorageTracker(context, this);
        physicalFilesManager = new PhysicalFilesManager(context, this, storageTracker);
        downloadQueue = new DownloadQueue(this);
        mediaFilesManager = new MediaFilesManager(this, physicalFilesManager, downloadQueue);
        // init runs after every manager is built. context is assigned only after it, so getContext
        // returns null while init is running.
        physicalFilesManager.init();
        this.context = context;

        this.webAppFeatures = new WeakReference<>(webAppFeatures);
        // webAppFeatures must be non-null here, since getServerApi is called on it directly.
        this.serverApi = webAppFeatures.getServerApi();
    }

    public Context getContext() {
        return context;
    }

    public class MediaFilePaths {
        public String videoPath;
        public String audioPath;
    }

    /**
     * An unknown id makes file null, and the next line throws NullPointerException.
     */
    public synchronized MediaFilePaths getMediaFilePaths(String mediaFileId)
    {
        MediaFile file = mediaFilesManager.get(mediaFileId);
        MediaFilePaths result = new MediaFilePaths();
        result.videoPath = physicalFilesManager.getLocalPath(file.getMainPhysicalFileId());
        result.audioPath = file.hasSeparateAudio() ? physicalFilesManager.getLocalPath(file.getAudioFileId()) : null;
        return result;
    }

    public synchronized InputStream openFileByUrl(String filePath) {
        return physicalFilesManager.openFileByUrl(filePath);
    }

    public synchronized Collection<DiskBank> queueGetBanks() {
        // A copy is returned so callers can iterate it outside the lock while the managers keep
        // changing.
        return new ArrayList<>(storageTracker.getBanks());
    }

    public synchronized boolean onStorageChanged(boolean mounted, String path) {
        return storageTracker.onStorageChanged(mounted, path);
    }

    public synchronized Collection<MediaFile> queueGetList() {
        return new ArrayList<>(mediaFilesManager.getAll());
    }

    public synchronized MediaFile queueGetFile(String id)
    {
        return mediaFilesManager.get(id);
    }

    public synchronized void queueAddFile(String id, String url, String audioUrl)
    {
        mediaFilesManager.add(id, url, audioUrl);
    }

    public synchronized void queueRemoveFile(String id)
    {
        mediaFilesManager.remove(id);
    }

    public synchronized void queueWipeDiskBanks() {
        mediaFilesManager.wipeBanksAndFitQuotas();
    }
    
    /**
     * Callbacks from the managers re-enter this already-held monitor on the same thread, which
     * Java locks allow.
     */
    synchronized void triggerApiEvent(String name, Object arg)
    {
        WebAppFeatures features = webAppFeatures.get();
        if (features != null) {
            features.triggerApiEvent(name, arg);
        }
    }

    /**
     * Not synchronized. serverApi is set only in the constructor.
     */
    public ServerApiThreadSafe getServerApi() {
        return serverApi;
    }

    public synchronized DiskBank getBankToSave(long fileSize)
    {
        return physicalFilesManager.getBankToSave(fileSize);
    }

    /* Calls from DownloadQueue and downloaders: */

    synchronized void onDownloadBegin(String id) {
        mediaFilesManager.onDownloadBegin(id);
    }

    public synchronized void onDownloadProgress(String id, long totalSize, long currentPosition) {
        mediaFilesManager.onDownloadProgress(id, totalSize, currentPosition);
    }

    public synchronized void onDownloadComplete(DownloadResult result) {
        // The queue slot is freed first so the next download starts, and its onDownloadBegin runs
        // re-entrantly. Only then is the finished record updated.
        downloadQueue.onDownloadComplete();
        mediaFilesManager.onDownloadComplete(result);
    }

    /* Calls from PhysicalFilesManager: */

    synchronized void onFileFound(String physicalId) {
        mediaFilesManager.onFileFound(physicalId);
    }

    synchronized void onFileLost(String physicalId) {
        mediaFilesManager.onFileLost(physicalId);
    }

    synchronized void onHasNewSpaceToTryAgain() {
        mediaFilesManager.onHasNewSpaceToTryAgain();
    }

    /* Calls from StorageTracker: */

    @Override
    public synchronized void onDiskBanksChanged() {
        // Forwards storage changes reported through StorageTrackerEvents to the physical-file
        // manager.
        physicalFilesManager.onDiskBanksChanged();
    }

}
