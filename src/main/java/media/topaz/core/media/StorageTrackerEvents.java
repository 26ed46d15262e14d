/*
 * Callback fired when the set of active disk banks changes.
 */
package media.topaz.core.media;

public interface StorageTrackerEvents {
    void onDiskBanksChanged();
}
