/*
 * Holds one file's id and optional URLs; start hands it to DmDownloader, which fills a null url
 * from the server.
 */
package media.topaz.core.media.downloaders;

import media.topaz.core.media.MediaPackageThreadSafe;

public class DownloadParams {
    public String fileId;
    public String url;
    public String audioUrl;

    public Downloader start(MediaPackageThreadSafe mediaPackage) {
        return DmDownloader.start(mediaPackage, this);
    }
}
