package media.topaz.core.media.downloaders;

/**
 * Handle returned by start; it is used only for cancelling.
 */
public interface Downloader {
    /** Does not wait for actual cancellation. Call is *ASYNC* */
    void cancelAndFreeResources();
}
