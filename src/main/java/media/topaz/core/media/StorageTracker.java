/*
 * Discovers app storage directories, internal storage plus each non-emulated external files dir,
 * and keeps them as disk banks keyed by path. allBanks only grows, while activeBanks is the
 * currently writable subset that getBanks hands out. The constructor builds both lists; later,
 * onStorageChanged adds new mounts and recomputes the active set, notifying a weakly held listener
 * when it changes. Each bank carries a maximum file size read from the mount table, so FAT volumes
 * are capped.
 */
package media.topaz.core.media;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import media.topaz.core.data.DiskBank;

public class StorageTracker {

    private Context context;
    /**
     * Held weakly so the tracker does not keep the listener alive; once the listener is collected,
     * events are dropped.
     */
    private WeakReference<StorageTrackerEvents> events = new WeakReference<>(null);

    public StorageTracker(Context context, StorageTrackerEvents events, DebugOutput debugOutput) {
        this.debugOutput = debugOutput;
        this.context = context;
        // Banks load before the listener is stored, so building the initial active list does not
        // fire onDiskBanksChanged.
        loadDiskBanks();
        this.events = new WeakReference<>(events);
    }

    StorageTracker(Context context, StorageTrackerEvents events) {
        this(context, events, null);
    }

    /**
     * Returns only writable banks, in the order they were first activated.
     */
    public Collection<DiskBank> getBanks() {
        return activeBanks.values();
    }

    public void freshFreeSpace() {
        for (DiskBank bank: getBanks()) {
            bank.freshFreeSpace();
        }
    }

    /**
     * Looks in all banks, not only the active ones, so files recorded on a bank that became
     * unwritable still resolve to a path. Throws for a null or unknown id.
     */
    public DiskBank getBank(String bankId) {
        if (bankId == null || !allBanks.containsKey(bankId)) {
            throw new InvalidParameterException("Storage bankId=" + (bankId==null?"NULL":bankId));
        }

        return allBanks.get(bankId);
    }

    /**
     * Emulated storage is skipped because it shares the device's internal storage. From Lollipop
     * on the check is per path, and a path the check rejects is left out; earlier versions can
     * only check the primary external storage.
     */
    private void addExternalStorage(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean isEmulated;
            try {
                isEmulated = Environment.isExternalStorageEmulated(file);
            } catch (IllegalArgumentException e) {
                log("STRANGE. isExternalStorageEmulated throws on " + (file==null?"NULL":file.getPath()));
                return;
            }

            if (isEmulated)
                return;
        } else {
            if (Environment.isExternalStorageEmulated())
                return;
        }
        requireDiskBank(
                file,
                "External Storage " + Formatter.formatFileSize(context, file.getTotalSpace()),
                false);
    }

    private void loadDiskBanks() {
        requireDiskBank(context.getFilesDir(), "Internal Storage", true);
        for (File externalFilesDir: getExternalFilesDirs()) {
            if (externalFilesDir != null)
                addExternalStorage(externalFilesDir);
        }

        freshActiveList();

        log("Disk banks found " + TextUtils.join(", ", allBanks.keySet()));
        log("Active disk banks are " + TextUtils.join(", ", activeBanks.keySet()));
    }

    /**
     * Does nothing if a bank with this path already exists, so repeated mount events don't reset a
     * bank's state.
     */
    private void requireDiskBank(
            File dir,
            String displayName,
            Boolean isSystemCritical) {
        String id = dir.getPath();
        if (!allBanks.containsKey(id)) {
            allBanks.put(id, new DiskBank(dir.getPath(),
                            displayName,
                            dir.getTotalSpace(),
                            dir.getUsableSpace(),
                            getMaximumFileSizeAt(dir.getPath()),
                            isSystemCritical));
        }
    }

    private boolean isDiskBankActive(File path) {
        return path.canWrite();
    }

    /**
     * A bank joins the active set when its directory is writable and leaves when it is not; its
     * space figures and file size limit are refreshed only when it joins. Returns whether anything
     * changed, and fires the event in that case.
     */
    private boolean freshActiveList() {
        boolean changed = false;

        for (DiskBank bank: allBanks.values()) {
            File path = new File(bank.getPath());
            if (isDiskBankActive(path)) {
                if (!activeBanks.containsKey(bank.getId())) {
                    activeBanks.put(bank.getId(), bank);
                    changed = true;
                    bank.freshDynamics(path.getFreeSpace(), path.getTotalSpace(), getMaximumFileSizeAt(path.getPath()));
                }
            } else {
                if (activeBanks.containsKey(bank.getId())) {
                    activeBanks.remove(bank.getId());
                    changed = true;
                }
            }
        }

        if (changed && events.get() != null) {
            events.get().onDiskBanksChanged();
        }

        return changed;
    }

    /**
     * From KitKat on the array may contain nulls for unavailable volumes, which loadDiskBanks
     * skips.
     */
    private File[] getExternalFilesDirs() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return context.getExternalFilesDirs(null);
        } else {
            return new File[] { context.getExternalFilesDir(null) };
        }
    }

    /**
     * Returns whether the active set changed; a removal is handled only by rechecking writability,
     * since banks are never deleted.
     */
    public boolean onStorageChanged(boolean isAdded, String pathChanged) {
        log("onStorageChanged(" + (isAdded?"added":"changed") + ", " + (pathChanged==null?"NULL":pathChanged)+ ")");
        if (isAdded) {
            addExternalStorage(new File(pathChanged));
        }
        boolean changed = freshActiveList();
        log("Disk banks known " + TextUtils.join(", ", allBanks.keySet()));
        log("Active disk banks are " + TextUtils.join(", ", activeBanks.keySet()));
        return changed;
    }

    private void log(String text) {
        Log.d("Files_lifecycle_st", text);
        if (debugOutput != null)
            debugOutput.log(text);
    }

    /**
     * For example, "/mnt/card" with "a.b" gives "/mnt/card/Android/data/a.b/files"; a null or
     * "/dev/null" mount path gives null.
     */
    public static String getAppFilesPathByMediaIntentPath(String mediaIntentPath, String packageId) {
        if (mediaIntentPath == null || mediaIntentPath.equals("/dev/null")) {
            return null;
        } else {
            return mediaIntentPath + "/Android/data/" + packageId + "/files";
        }
    }

    /**
     * Only "vfat" gets the FAT32 cap; any other type, or a failed lookup, means no cap.
     */
    private static long getMaximumFileSizeAt(String path) {
        String fsType = getFileSystem(path);
        if (fsType == null) {
            return UNKNOWN_FS_LIMIT;
        }
        switch (fsType) {
            case "vfat":
                return FAT32_LIMIT;
        }
        return UNKNOWN_FS_LIMIT;
    }

    // Looks up the file system type of the mount point containing the path in the output of "mount"
    private static String getFileSystem(String path) {
        try {
            Process process = Runtime.getRuntime().exec("mount");
            BufferedReader  bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String currentLine;
                String fsType = null;
                String mountPoint = "";
                while ((currentLine = bufferedReader.readLine()) != null) {
                    String[] cols = currentLine.split("\\s+");
                    if (cols.length < 5) {
                        continue;
                    }
                    // Mount lines read as "device on mountpoint type fstype ...". The root mount
                    // is skipped because every path starts with "/". The longest prefix match wins.
                    if (cols[1].equals("on") && cols[3].equals("type") && !cols[2].equals("/")) {
                        // Example: for "/storage/x/files", mounts at "/storage" and "/storage/x"
                        // both match, and "/storage/x" wins by length.
                        if (path.startsWith(cols[2]) && cols[2].length() > mountPoint.length()) {
                            fsType = cols[4];
                            mountPoint = cols[2];
                        }
                    }
                }
                // Waits only after reading all output, so a long table can't fill the pipe first.
                process.waitFor();
                return fsType;
            } finally {
                bufferedReader.close();
                process.destroy();
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Declared after the constructor, but field initializers run before its body, so the maps
     * exist when loadDiskBanks fills them.
     */
    private Map<String, DiskBank> activeBanks = new LinkedHashMap<>();
    private Map<String, DiskBank> allBanks = new LinkedHashMap<>();

    // Largest file size a FAT32 volume can hold
    private static final long FAT32_LIMIT = 4294967295L;
    private static final long UNKNOWN_FS_LIMIT = Long.MAX_VALUE;

    /**
     * This initializer also runs before the constructor body, so it does not overwrite the
     * constructor's assignment; the field stays null with the two-argument constructor.
     */
    private DebugOutput debugOutput = null;

    /**
     * Optional sink that receives a copy of every tracker log line.
     */
    public interface DebugOutput {
        void log(String text);
    }
}
