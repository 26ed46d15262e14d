/*
 * Keeps an in-memory index of media files stored as "media-<id>" in the storage tracker's disk
 * banks, mapping each id to its bank and size. reloadFiles rebuilds the index from disk, while
 * acceptFile, deleteFile and the wipe add or remove entries. Each change also adjusts the bank's
 * queue-consumed space and tells the media package that a file was found or lost. Callers reach
 * files through virtual URLs, which openFileByUrl and describeFile map back to a bank path. init
 * must run before the index is used, and bank changes reported by the tracker trigger a rescan.
 */
package media.topaz.core.media;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import media.topaz.core.data.DiskBank;

class PhysicalFilesManager implements StorageTrackerEvents {
    private static final String TAG = "PhysicalFilesManager";
    private static final String VIRTUAL_URL = "https://api.topaz.media/virtual/";
    private static final String ALLOWED_ID_PATTERN = "[\\d+a-z\\-\\.]*";
    private static final String FILE_NAME_PREFIX = "media-";
    /**
     * A name must be the prefix followed only by digits, lowercase letters, plus, hyphen or dot;
     * anchoring both ends rejects any other character, so the scan ignores foreign files in a bank
     * directory.
     */
    private static final Pattern fileNamePattern = Pattern.compile("^" + FILE_NAME_PREFIX + ALLOWED_ID_PATTERN + "$");

    private MediaPackageThreadSafe mediaPackage;
    private StorageTracker storageTracker;

    /**
     * Both maps share the same keys, which are added and removed together; the recorded size is
     * what gets subtracted from a bank when an entry moves or goes.
     */
    private Map<String, String> bankIdsOfFilesInStorage = new HashMap<>();
    private Map<String, Long> sizesOfFilesInStorage = new HashMap<>();

    PhysicalFilesManager(Context context,
                                MediaPackageThreadSafe mediaPackage,
                                StorageTracker storageTracker) {
        this.mediaPackage = mediaPackage;
        this.storageTracker = storageTracker;
    }

    void init() {
        reloadFiles();
    }

    /**
     * Adds a signed delta to the bank's queue-consumed space; getBank throws if the id is null or
     * unknown to the tracker.
     */
    private void changeBankUsage(String bankId, long changeToBank) {
        DiskBank bank = storageTracker.getBank(bankId);
        bank.setQueueConsumedSpace(bank.getQueueConsumedSpace() + changeToBank);
    }

    /**
     * Refreshes free space, then picks an active bank in three passes of decreasing strictness, in
     * the tracker's bank order. Example: for a 5000-byte file, a bank with 5800 free quota wins
     * the first pass, one with 7000 wins only the second, and a system-critical bank only the
     * third.
     */
    public DiskBank getBankToSave(long fileLength) {
        storageTracker.freshFreeSpace();

        Collection<DiskBank> banks = storageTracker.getBanks();

        for (DiskBank bank: banks) {
            // A close fit leaves at most 1000 bytes of quota unused, so nearly full banks are
            // filled before roomier ones are touched.
            if (bank.getMaxFileSize() >= fileLength &&
                    bank.getFreeQuota() >= fileLength &&
                    !bank.getIsSystemCritical() &&
                    bank.getFreeQuota() <= fileLength + 1000) {
                return bank;
            }
        }

        for (DiskBank bank: banks) {
            if (bank.getMaxFileSize() >= fileLength &&
                    bank.getFreeQuota() >= fileLength &&
                    !bank.getIsSystemCritical()) {
                return bank;
            }
        }

        // The last resort also accepts system-critical banks, such as internal storage.
        for (DiskBank bank: banks) {
            if (bank.getMaxFileSize() >= fileLength &&
                    bank.getFreeQuota() >= fileLength) {
                return bank;
            }
        }

        // Reached when no bank can hold the file; the per-bank space dump explains why, and the
        // caller gets null.
        StringBuilder log = new StringBuilder();
        for (DiskBank bank: banks) {
            log.append(" ");
            log.append(bank.getId());
            log.append(" ts:");
            log.append(bank.getTotalSpace());
            log.append(" fs:");
            log.append(bank.getFreeSpace());
            log.append(" u:");
            log.append(bank.getQueueConsumedSpace());
            log.append(" q:");
            log.append(bank.getQuota());
            log.append(" fq:");
            log.append(bank.getFreeQuota());
        }
        Log.d("Files_lifecycle", "Bank to save not found file=" + fileLength + " " + log);
        return null;
    }

    /**
     * Returns null for ids not in the index; the size is read from disk now, not from the stored
     * size.
     */
    public FileInfo describeFile(String physicalId) {
        if (bankIdsOfFilesInStorage.containsKey(physicalId)) {
            FileInfo file = new FileInfo();
            file.localUrl = VIRTUAL_URL + physicalId;
            file.size = new File(getLocalPath(physicalId)).length();
            return file;
        } else {
            return null;
        }
    }

    /**
     * Rescans first so that files added or removed on disk since the last scan are judged too,
     * then deletes every indexed file whose id is not in the keep list.
     */
    public void wipeBanksAndFitQuotas(String[] physicalIdsToKeep) {
        Log.d("Files_lifecycle", "Wipe, keeping these " + TextUtils.join(", ", physicalIdsToKeep));

        reloadFiles();

        Collection<String> keepFiles = Arrays.asList(physicalIdsToKeep);

        // The keys are copied because deleteFile removes entries from the map being walked.
        Collection<String> knownFiles = new ArrayList<>(bankIdsOfFilesInStorage.keySet());
        for (String physicalId: knownFiles) {
            if (!keepFiles.contains(physicalId)) {
                deleteFile(physicalId);
            }
        }

        fitQuotas();

        probablyHasNewSpaceToTryAgain();
    }

    private void fitQuotas() {
        for (DiskBank bank: storageTracker.getBanks()) {
            bank.getFreeQuota();
        }
    }

    /**
     * Returns null for an unknown id, otherwise the bank path joined with the prefixed file name.
     */
    public String getLocalPath(String physicalId) {
        String bankId = bankIdsOfFilesInStorage.get(physicalId);
        if (bankId == null) {
            return null;
        }

        return getFileName(bankId, physicalId);
    }

    /**
     * Only URLs built from the virtual prefix resolve; any other URL, an unknown id or a file
     * missing on disk yields null. The caller owns the stream and must close it.
     */
    public InputStream openFileByUrl(String url) {
        if (url.startsWith(VIRTUAL_URL)) {
            String physicalId = url.substring(VIRTUAL_URL.length());
            String bankId = bankIdsOfFilesInStorage.get(physicalId);
            if (bankId != null) {
                try {
                    return new FileInputStream(new File(
                            getFileName(bankId, physicalId)));
                } catch (FileNotFoundException ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    private String getFileName(String bankId, String id) {
        return storageTracker.getBank(bankId).getPath() + "/" + FILE_NAME_PREFIX + id;
    }

    /**
     * The first pass indexes matching files in active banks; the second drops entries whose file
     * no longer exists, including files on banks that became inactive.
     */
    private void reloadFiles() {
        Log.d("Files_lifecycle", "reloadFiles()");
        for (DiskBank bank: storageTracker.getBanks()) {
            File bankDir = new File(bank.getPath());
            File[] localFiles = bankDir.listFiles();
            if (localFiles != null) {
                for (File file : localFiles) {
                    if (fileNamePattern.matcher(file.getName()).find()) {
                        String id = file.getName().substring(FILE_NAME_PREFIX.length());
                        String bankIdOfKnownFile = bankIdsOfFilesInStorage.get(id);
                        if (bankIdOfKnownFile == null) {
                            addKnownFile(id, bank.getId(), file.length());
                        } else if (!bankIdOfKnownFile.equals(bank.getId())) {
                            File previousCopy = new File(getFileName(bankIdOfKnownFile, id));
                            if (!previousCopy.exists()) {
                                replaceKnownFile(id, bank.getId(), file.length());
                            } else {
                                try {
                                    file.delete();
                                } catch (SecurityException ignored) {
                                    Log.e(TAG, "Cannot delete own file " + file.getPath());
                                }
                            }
                        }
                    }
                }
            } else {
                Log.d("Files_lifecycle", "STRANGE. Cannot list bank " + bankDir.getPath());
            }
        }

        // Copied for the same reason as in the wipe: forgetKnownFile removes keys during the walk.
        Collection<String> knownFiles = new ArrayList<>(bankIdsOfFilesInStorage.keySet());
        for (String id: knownFiles) {
            File file = new File(getFileName(bankIdsOfFilesInStorage.get(id), id));
            if (!file.exists()) {
                forgetKnownFile(id);
            }
        }
    }

    private void addKnownFile(String id, String bankId, long size) {
        bankIdsOfFilesInStorage.put(id, bankId);
        sizesOfFilesInStorage.put(id, size);
        changeBankUsage(bankId, size);
        Log.d("Files_lifecycle", "Found " + id);
        mediaPackage.onFileFound(id);
    }

    /**
     * Moves usage from the old bank to the new one, so totals stay right even when both are the
     * same bank and only the size changed.
     */
    private void replaceKnownFile(String id, String bankId, long size) {
        changeBankUsage(bankIdsOfFilesInStorage.get(id), -sizesOfFilesInStorage.get(id));
        bankIdsOfFilesInStorage.put(id, bankId);
        sizesOfFilesInStorage.put(id, size);
        changeBankUsage(bankId, size);
    }

    /**
     * The id must be indexed, because unboxing a missing size would throw.
     */
    private void forgetKnownFile(String id) {
        changeBankUsage(bankIdsOfFilesInStorage.get(id), -sizesOfFilesInStorage.get(id));
        bankIdsOfFilesInStorage.remove(id);
        sizesOfFilesInStorage.remove(id);
        Log.d("Files_lifecycle", "Lost " + id);
        mediaPackage.onFileLost(id);
    }

    /**
     * Frees the main file and, when given, its tail, then tells the media package to retry pending
     * work.
     */
    public void releaseFile(String mainId, String tailId) {
        deleteFile(mainId);
        if (tailId != null) {
            deleteFile(tailId);
        }
        probablyHasNewSpaceToTryAgain();
    }

    /**
     * Unknown ids are ignored. The index entry and its usage are dropped before the file is
     * removed, and a failed delete is only logged.
     */
    private void deleteFile(String id) {
        String bankId = bankIdsOfFilesInStorage.get(id);
        if (bankId != null) {
            forgetKnownFile(id);
            File file = new File(getFileName(bankId, id));
            if (file.exists()) {
                try {
                    file.delete();
                } catch (SecurityException ignored) {
                    Log.e(TAG, "Cannot delete own file " + file.getPath());
                }
            }
        }
    }

    /**
     * Moves the downloaded buffer into the bank unless a file of that name already exists there,
     * in which case the existing file is kept and the buffer is left untouched. Then it registers
     * the id, deleting any older copy in another bank, and returns the virtual URL that
     * openFileByUrl accepts.
     */
    public String acceptFile(String bankId, String id, String tempFilePath) {
        Log.d("Files_lifecycle", "Download complete, accepting " + id);
        File target = new File(getFileName(bankId, id));
        if (!target.exists()) {
            File downloadBuffer = new File(tempFilePath);
            downloadBuffer.renameTo(target);
        }
        String bankIdOfKnownFile = bankIdsOfFilesInStorage.get(id);
        if (bankIdOfKnownFile == null) {
            addKnownFile(id, bankId, target.length());
        } else {
            if (!bankIdOfKnownFile.equals(bankId)) {
                File previousCopy = new File(getFileName(bankIdOfKnownFile, id));
                if (previousCopy.exists()) {
                    Log.d(TAG, "Just downloaded the file we already had. Using the new one.");
                    try {
                        previousCopy.delete();
                    } catch (SecurityException ignored) {
                        Log.e(TAG, "Cannot delete own file " + previousCopy.getPath());
                    }
                }
            }
            // Also runs when the bank is the same, refreshing the recorded size from the file now
            // on disk.
            replaceKnownFile(id, bankId, target.length());
        }
        fitQuotas();
        return VIRTUAL_URL + id;
    }

    /**
     * The tracker calls this when its active bank set changes; rescanning picks up or drops files
     * on those banks before the retry signal goes out.
     */
    @Override
    public void onDiskBanksChanged() {
        reloadFiles();
        probablyHasNewSpaceToTryAgain();
    }

    private void probablyHasNewSpaceToTryAgain() {
        mediaPackage.onHasNewSpaceToTryAgain();
    }

    /**
     * Result of describeFile: the virtual URL and the byte size on disk.
     */
    class FileInfo {
        String localUrl;
        long size;
    }
}
