package media.topaz.core.data;

/**
 * Download state of one media file record.
 */
public enum FileStatus {
    /**
     * Queued for download.
     */
    willDownload,

    /**
     * File is downloaded and ready to use.
     */
    downloaded,

    /**
     * Downloading, but not yet downloaded.
     */
    nowDownloading,

    /**
     * No disk space at all.
     */
    noDisk,

    /**
     * Failure that is not related to the disk space.
     */
    failed
}
