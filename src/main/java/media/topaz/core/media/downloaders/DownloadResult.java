/*
 * Outcome of one download, filled in by a downloader and passed to onDownloadComplete; size is the
 * summed Content-Length.
 */
package media.topaz.core.media.downloaders;

import media.topaz.core.data.FileStatus;

public class DownloadResult {
    public String fileId;
    public FileStatus status = null;
    public String localPath;
    public String localAudioPath;
    public long size;

    public String bankId;
    public String errorMessage = null;
}
