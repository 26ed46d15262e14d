/*
 * Host stand-in, not part of the app: plays Android's part for FileDownloader's download service
 * under Robolectric, which creates no service on bind and reports no free space. Used by the page
 * stand-in and the tests.
 */
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.liulishuo.filedownloader.services.FileDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

public final class DownloadServiceHost {

    /** FileDownloader keeps its state in statics, so its service is built once per JVM. */
    private static IBinder binder;

    private DownloadServiceHost() {
    }

    /** Lets the app's FileDownloader bind its service, and tells it the free space of the app's folders. */
    public static void install(Application application) {
        if (binder == null) {
            binder = Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get()
                    .onBind(new Intent());
        }
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, FileDownloadService.SeparateProcessService.class), binder);
        registerFreeSpace(application.getFilesDir());
        for (File dir : application.getExternalFilesDirs(null)) {
            if (dir != null) {
                registerFreeSpace(dir);
            }
        }
    }

    /** Robolectric's StatFs reports 0 free bytes unless told: it is told the real free space. */
    public static void registerFreeSpace(File dir) {
        int total = (int) Math.min(Integer.MAX_VALUE, dir.getTotalSpace() / ShadowStatFs.BLOCK_SIZE);
        int free = (int) Math.min(Integer.MAX_VALUE, dir.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(dir, total, free, free);
    }
}
