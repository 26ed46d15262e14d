/*
 * Keeps the media-file records by id in insertion order and links them to the physical files on
 * disk and to the download queue. add reuses files already on disk or queues a download. Callbacks
 * for file found or lost, new space, and download begin, progress and completion move a record
 * between statuses and raise queueFileStatusUpdate when its state changes. Physical ids are the
 * media id plus a kind suffix, and they are turned back into media ids by stripping that suffix.
 */
package media.topaz.core.media;

import android.util.Log;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import media.topaz.core.data.FileStatus;
import media.topaz.core.data.MediaFile;
import media.topaz.core.data.PhysicalFileKind;
import media.topaz.core.media.downloaders.DownloadResult;

class MediaFilesManager {
    private static final String TAG = "MediaFilesManager";
    /**
     * Digit-only ids always end in a digit, so detectByFileId reads a bare id as SINGLE and the
     * suffixes "v" and "a" strip without ambiguity.
     */
    private static final Pattern allowedIdPattern = Pattern.compile("^\\d+$");

    private MediaPackageThreadSafe mediaPackage;
    private PhysicalFilesManager physicalFilesManager;
    private Map<String, MediaFile> fileRecords = new LinkedHashMap<>();
    private DownloadQueue downloadQueue;

    MediaFilesManager(MediaPackageThreadSafe mediaPackage, PhysicalFilesManager physicalFilesManager, DownloadQueue downloadQueue) {
        this.mediaPackage = mediaPackage;
        this.physicalFilesManager = physicalFilesManager;
        this.downloadQueue = downloadQueue;
    }

    public void add(String id, String url, String audioUrl) {
        // find with both anchors requires the whole id to be digits, so "12a" or "" is rejected. A
        // null id throws NullPointerException.
        if (!allowedIdPattern.matcher(id).find())
            throw new InvalidParameterException("Passed invalid MediaFile");

        MediaFile record = fileRecords.get(id);
        // Adding an id that is already known does nothing, and its URLs are not updated.
        if (record == null) {
            record = new MediaFile(id, url, audioUrl, null, FileStatus.willDownload);
            if (detectExistingPhysicalFiles(record)) {
                record.setStatus(FileStatus.downloaded);
                Log.d("Files_lifecycle", "Used "+id);
            } else {
                Log.d("Files_lifecycle", "Will be queued "+id);
            }
            // The record is stored before queueing because downloadQueue.add may start the
            // download at once and call back into onDownloadBegin, which looks the record up.
            // Without it there, the nowDownloading update would be skipped.
            fileRecords.put(record.getId(), record);
            if (record.getStatus() == FileStatus.willDownload) {
                downloadQueue.add(record.getId(), record.getSourceUrl(), record.getSourceAudioUrl());
            }
        }
    }

    /**
     * A single file wins first. A split file counts only if both the video and the audio parts
     * exist, so "42v" without "42a" returns false and leaves the record for download. For a split
     * file, the size is the sum of both parts.
     */
    private boolean detectExistingPhysicalFiles(MediaFile file) {
        PhysicalFilesManager.FileInfo mainFile = physicalFilesManager.describeFile(getPhysicalFileId(file.getId(), PhysicalFileKind.SINGLE));
        if (mainFile != null) {
            file.setSize(mainFile.size);
            file.setLocalUrls(mainFile.localUrl, null);
            return true;
        }

        mainFile = physicalFilesManager.describeFile(getPhysicalFileId(file.getId(), PhysicalFileKind.VIDEO));
        if (mainFile != null) {
            PhysicalFilesManager.FileInfo audioFile = physicalFilesManager.describeFile(getPhysicalFileId(file.getId(), PhysicalFileKind.AUDIO));
            if (audioFile != null) {
                file.setSize(mainFile.size + audioFile.size);
                file.setLocalUrls(mainFile.localUrl, audioFile.localUrl);
                return true;
            }
        }

        return false;
    }

    public Collection<MediaFile> getAll() {
        // Returns the live map view; MediaPackageThreadSafe copies it before handing it out.
        return fileRecords.values();
    }

    public MediaFile get(String id) {
        return fileRecords.get(id);
    }

    public void remove(String id) {
        MediaFile record = fileRecords.get(id);
        if (record != null) {
            // The record leaves the map before the cancel. A running download that finishes late
            // then finds no record and is ignored in onDownloadComplete.
            fileRecords.remove(id);
            downloadQueue.cancel(id);
            physicalFilesManager.releaseFile(
                    record.getMainPhysicalFileId(),
                    record.getAudioFileId());
        }
    }

    private void updateFileStatus(MediaFile record, FileStatus newStatus, String errorMessage) {
        // The event fires only when the status or the message actually changes. Messages are
        // compared null-safely, so null versus null counts as equal.
        if (record.getStatus() != newStatus
                || !(errorMessage == null ? record.getErrorMessage() == null : errorMessage.equals(record.getErrorMessage()))) {
            record.setStatus(newStatus);
            record.setErrorMessage(errorMessage);
            mediaPackage.triggerApiEvent("queueFileStatusUpdate", record);
        }
    }
    private void updateFileStatus(MediaFile record, FileStatus newStatus) {
        this.updateFileStatus(record, newStatus, null);
    }

    public void wipeBanksAndFitQuotas() {
        // The array is sized for the worst case of two physical files per record and is trimmed to
        // the used length i afterwards.
        String[] toKeep = new String[fileRecords.size()*2];
        int i = 0;
        for (MediaFile file : fileRecords.values()) {
            toKeep[i++] = file.getMainPhysicalFileId();
            if (file.hasSeparateAudio()) {
                toKeep[i++] = file.getAudioFileId();
            }
        }
        toKeep = Arrays.copyOf(toKeep, i);
        physicalFilesManager.wipeBanksAndFitQuotas(toKeep);
    }

    private String getMediaIdFromPhysicalId(String physicalId) {
        PhysicalFileKind physicalKind = PhysicalFileKind.detectByFileId(physicalId);
        String suffix = PhysicalFileKind.getSuffix(physicalKind);
        // "42v" is detected as VIDEO, strips "v" and gives "42". "42" is detected as SINGLE,
        // strips "" and stays "42".
        return physicalId.substring(0, physicalId.length() - suffix.length());
    }

    public void onFileFound(String physicalId) {
        String id = getMediaIdFromPhysicalId(physicalId);
        MediaFile file = fileRecords.get(id);
        if (file != null) {
            // Only records that are not yet downloaded are rechecked. They switch only when the
            // full set of parts is on disk, and any queued or running download for them is then
            // cancelled.
            if (file.getStatus() != FileStatus.downloaded) {
                if (detectExistingPhysicalFiles(file)) {
                    downloadQueue.cancel(id);
                    updateFileStatus(file, FileStatus.downloaded);
                }
            }
        }
    }

    public void onFileLost(String physicalId) {
        String id = getMediaIdFromPhysicalId(physicalId);
        MediaFile file = fileRecords.get(id);
        // A record already in willDownload is skipped, so repeated loss reports do not raise
        // repeated events.
        if (file != null && file.getStatus() != FileStatus.willDownload) {
            updateFileStatus(file, FileStatus.willDownload);
            downloadQueue.add(id, file.getSourceUrl(), file.getSourceAudioUrl());
        }
    }

    public void onHasNewSpaceToTryAgain() {
        for(MediaFile file : fileRecords.values()) {
            // These records keep the noDisk status until the queue starts them and onDownloadBegin
            // sets nowDownloading.
            if (file.getStatus() == FileStatus.noDisk) {
                downloadQueue.add(file.getId(), file.getSourceUrl(), file.getSourceAudioUrl());
            }
        }
    }

    public void onDownloadBegin(String id) {
        MediaFile file = fileRecords.get(id);
        if (file != null) {
            updateFileStatus(file, FileStatus.nowDownloading);
        }
    }

    public void onDownloadProgress(String id, long totalSize, long currentPosition) {
        MediaFile file = fileRecords.get(id);
        // Progress is applied only while the record is nowDownloading. The event is raised on
        // every call, without the change check of updateFileStatus.
        if (file != null && file.getStatus() == FileStatus.nowDownloading) {
            file.setSize(totalSize);
            file.setDownloadProgress(currentPosition);
            mediaPackage.triggerApiEvent("queueFileStatusUpdate", file);
        }
    }

    private String getPhysicalFileId(String mediaId, PhysicalFileKind kind) {
        return mediaId + PhysicalFileKind.getSuffix(kind);
    }

    /**
     * A result whose record was removed is dropped. On success, the download's local paths are
     * handed to physicalFilesManager under the suffixed physical ids, and the local URLs it
     * returns are stored. A non-null audio path selects the split VIDEO and AUDIO ids.
     */
    public void onDownloadComplete(DownloadResult result) {
        MediaFile file = fileRecords.get(result.fileId);
        if (file == null) {
            // The file was removed while its download was still running.
        } else {
            if (result.status == FileStatus.downloaded) {
                String videoLocalUrl, audioLocalUrl = null;
                if (result.localAudioPath != null) {
                    videoLocalUrl = physicalFilesManager.acceptFile(result.bankId, getPhysicalFileId(result.fileId, PhysicalFileKind.VIDEO), result.localPath);
                    audioLocalUrl = physicalFilesManager.acceptFile(result.bankId, getPhysicalFileId(result.fileId, PhysicalFileKind.AUDIO), result.localAudioPath);
                } else {
                    videoLocalUrl = physicalFilesManager.acceptFile(result.bankId, getPhysicalFileId(result.fileId, PhysicalFileKind.SINGLE), result.localPath);
                }
                file.setLocalUrls(videoLocalUrl, audioLocalUrl);
            }
            // Size is recorded whatever the result status, including failures.
            file.setSize(result.size);
            Log.d("Files_lifecycle", "updateFileStatus " + result.status+" "+result.errorMessage);
            updateFileStatus(file, result.status, result.errorMessage);
        }
    }

}
