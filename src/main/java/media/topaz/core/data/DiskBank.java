/*
 * Describes one storage location, keyed by its path, and works out how many bytes downloads may
 * use there. freshDynamics stores the sizes and recomputes freeQuota, which is free space minus a
 * reserve on system-critical storage, and quota, which is the space already consumed by queued
 * files plus freeQuota. freshFreeSpace and setQueueConsumedSpace re-read free space from the file
 * system and feed it back through freshDynamics.
 */
package media.topaz.core.data;

import java.io.File;

public class DiskBank {
    /**
     * 300 * 1024 * 1024 = 314,572,800 bytes (300 MiB), which still fits in the int arithmetic
     * before widening to long.
     */
    public static final long MINIMUM_SPARE_SPACE_IN_SYSTEM_STORAGE = 300 * 1024 * 1024;
    private String id;
    private String title;
    private long totalSpace;
    private long freeSpace;
    private long maxFileSize;
    private long quota = 0;
    private long freeQuota = 0;
    private long queueConsumedSpace = 0;
    private Boolean isSystemCritical;

    /**
     * isSystemCritical is assigned before freshDynamics because freshDynamics unboxes it, and a
     * null Boolean there throws NullPointerException.
     */
    public DiskBank(String path, String descriptiveTitle, long totalSpace, long freeSpace, long maxFileSize, Boolean isSystemCritical) {
        id = path;
        title = descriptiveTitle;
        this.isSystemCritical = isSystemCritical;
        freshDynamics(freeSpace, totalSpace, maxFileSize);
    }

    public String getId() {
        return id;
    }

    /**
     * The path is stored as the id, so both getters return the same value.
     */
    public String getPath() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean getIsSystemCritical() {
        return isSystemCritical;
    }

    public void setIsSystemCritical(Boolean isSystemCritical) {
        this.isSystemCritical = isSystemCritical;
    }

    public long getQuota() {
        return quota;
    }

    public long getFreeQuota() {
        return freeQuota;
    }

    public long getQueueConsumedSpace() {
        return queueConsumedSpace;
    }

    public void freshDynamics(long freeSpace, long totalSpace, long maxFileSize) {
        this.freeSpace = freeSpace;
        this.totalSpace = totalSpace;
        this.maxFileSize = maxFileSize;
        // Example: 1000 MiB free on system-critical storage gives a freeQuota of 700 MiB. Below
        // 300 MiB free, the freeQuota goes negative.
        freeQuota = freeSpace - (isSystemCritical ? MINIMUM_SPARE_SPACE_IN_SYSTEM_STORAGE : 0);
        // With 200 MiB consumed by queued files and a freeQuota of 700 MiB, the quota is 900 MiB.
        quota = queueConsumedSpace + freeQuota;
    }

    public void freshFreeSpace() {
        long currentFreeSpace = new File(getPath()).getFreeSpace();
        // Recomputation is skipped when the free space reported by the file system is unchanged.
        if (currentFreeSpace != freeSpace) {
            freshDynamics(currentFreeSpace, totalSpace, maxFileSize);
        }
    }

    public void setQueueConsumedSpace(long size)
    {
        queueConsumedSpace = size;
        // The quota holds the consumed space, so it is recomputed even when free space is
        // unchanged.
        freshDynamics(new File(getPath()).getFreeSpace(), totalSpace, maxFileSize);
    }

    @Override
    public String toString() {
        return "DiskBank{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", totalSpace=" + totalSpace +
                ", freeSpace=" + freeSpace +
                ", quota=" + quota +
                ", freeQuota=" + freeQuota +
                '}';
    }
}
