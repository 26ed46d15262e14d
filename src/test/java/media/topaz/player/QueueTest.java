/*
 * Drives the download queue against files served by AppHost's stub server, mostly through the page
 * bridge and in places directly through MediaPackageThreadSafe. File status comes back as JSON and
 * is parsed with Gson. Events are counted from the javascript loads the shadow records once
 * setEventHandler has named the page callback. One test builds its own raw socket server, which
 * breaks a transfer off partway, to check that AsyncTaskDownloader resumes with a byte range.
 * localFile searches every external files dir and then internal storage, because a file may land
 * in any disk bank.
 */
package media.topaz.player;

import static media.topaz.player.AppHost.android;
import static media.topaz.player.AppHost.loads;
import static media.topaz.player.AppHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import media.topaz.core.core.WebAppInterface;
import media.topaz.core.data.DiskBank;
import media.topaz.core.data.FileStatus;
import media.topaz.core.data.MediaFile;
import media.topaz.core.media.MediaPackageThreadSafe;
import media.topaz.core.media.downloaders.AsyncTaskDownloader;
import media.topaz.core.media.downloaders.DownloadParams;
import media.topaz.core.media.downloaders.DownloadResult;
import stubhost.PageWebViewShadow;

/** Download queue, remove and wipe, disk banks, local files, plain HTTP downloader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class QueueTest {

    /**
     * The null branch covers an id the queue doesn't hold, which the removal test relies on.
     */
    private static FileStatus status(WebAppInterface android, String id) {
        MediaFile file = new Gson().fromJson(android.queueGetFile(id), MediaFile.class);
        return file == null ? null : file.getStatus();
    }

    private static byte[] served(String name) throws Exception {
        return Files.readAllBytes(new File(AppHost.folder, name).toPath());
    }

    private static long events(String id, String status) {
        // Counts lines for the event call whose payload starts with this id and that contain this
        // status anywhere. For example, id "1" with status "downloaded" matches javascript
        // page.onEvent("queueFileStatusUpdate",{"id":"1",...,"status":"downloaded",...}).
        return loads().stream().filter(l -> l.startsWith("javascript page.onEvent(\"queueFileStatusUpdate\",{\"id\":\"" + id + "\"")
                && l.contains("\"status\":\"" + status + "\"")).count();
    }

    private static WebAppInterface startWithEvents() {
        WebAppInterface android = android(AppHost.start().get());
        // Names the page function that events go through, which is the prefix events() matches.
        android.setEventHandler("page.onEvent");
        return android;
    }

    @Test
    public void filesDownloadOneAtATime() throws Exception {
        WebAppInterface android = startWithEvents();

        android.queueAddFile("1", AppHost.baseUrl + "/files/1.mp4", "");
        // Id 2 has an empty URL yet still downloads; the stub folder holds 2.mp4 and 2-audio.m4a,
        // and the list later shows separate video and audio local URLs for it.
        android.queueAddFile("2", "", "");
        // Only one file downloads at a time: the first added starts at once, and the second waits.
        assertEquals(FileStatus.nowDownloading, status(android, "1"));
        assertEquals(FileStatus.willDownload, status(android, "2"));
        // A loopback URL without the stub server's port and path is refused with
        // InvalidParameterException.
        assertThrows(InvalidParameterException.class, () -> android.queueAddFile("x1", "http://127.0.0.1/x", ""));
        waitUntil(() -> status(android, "1") == FileStatus.downloaded && status(android, "2") == FileStatus.downloaded);

        MediaFile[] list = new Gson().fromJson(android.queueGetList(), MediaFile[].class);
        assertEquals(2, list.length);
        // Local URLs are virtual addresses, not file paths; the WebView client answers them from
        // disk, as virtualUrlIsAnsweredFromLocalFile checks.
        assertEquals("https://api.topaz.media/virtual/1", list[0].getLocalUrl());
        assertEquals("https://api.topaz.media/virtual/2v", list[1].getLocalUrl());
        assertEquals("https://api.topaz.media/virtual/2a", list[1].getLocalAudioUrl());
        // Exactly one downloaded event per file, so a finished file isn't announced twice.
        assertEquals(1, events("1", "downloaded"));
        assertEquals(1, events("2", "downloaded"));
        for (DiskBank bank : new Gson().fromJson(android.queueGetBanks(), DiskBank[].class)) {
            // For every bank, the space used by queued files plus the free quota equals the quota;
            // the bank id is the failure message.
            assertEquals(bank.getId(), bank.getQueueConsumedSpace() + bank.getFreeQuota(), bank.getQuota());
        }
    }

    @Test
    public void listedFilesStayAsTheyWereWhenQueueChanges() {
        MediaPackageThreadSafe mediaPackage = new MediaPackageThreadSafe(RuntimeEnvironment.getApplication(), android(AppHost.start().get()));
        // The list is taken before the add, and the test expects it to stay empty afterwards, so
        // queueGetList must not hand back a live view of the queue.
        Collection<MediaFile> list = mediaPackage.queueGetList();

        mediaPackage.queueAddFile("1", AppHost.baseUrl + "/files/1.mp4", null);

        assertTrue(list.isEmpty());
        waitUntil(() -> mediaPackage.queueGetFile("1").getStatus() == FileStatus.downloaded);
    }

    @Test
    public void removingRunningDownloadLetsNextOneDownload() throws Exception {
        WebAppInterface android = startWithEvents();
        android.queueAddFile("1", AppHost.baseUrl + "/files/1.mp4", "");
        android.queueAddFile("2", "", "");

        // Removed while it is downloading, since the first file starts on add and 2 is still
        // waiting.
        android.queueRemoveFile("1");

        waitUntil(() -> status(android, "2") == FileStatus.downloaded);
        assertNull(status(android, "1"));
        // No data for the removed file may remain in any bank.
        assertNull(localFile("media-1"));
    }

    @Test
    public void wipeKeepsListedFilesAndDeletesOthers() throws Exception {
        // A stray file in internal storage that no queue entry names.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "media-9").toPath(), new byte[10]);
        WebAppInterface android = startWithEvents();
        android.queueAddFile("1", AppHost.baseUrl + "/files/1.mp4", "");
        waitUntil(() -> status(android, "1") == FileStatus.downloaded);

        android.queueWipeDiskBanks();

        assertNull(localFile("media-9"));
        // The listed file survives the wipe with the same bytes the server sent.
        assertArrayEquals(served("1.mp4"), Files.readAllBytes(localFile("media-1").toPath()));
    }

    @Test
    public void lostFileIsDownloadedAgain() throws Exception {
        WebAppInterface android = startWithEvents();
        android.queueAddFile("1", AppHost.baseUrl + "/files/1.mp4", "");
        waitUntil(() -> status(android, "1") == FileStatus.downloaded);

        // Deleted behind the queue's back, so the queue still says downloaded until the wipe looks
        // at the disk.
        assertTrue(localFile("media-1").delete());
        android.queueWipeDiskBanks();

        // The wipe notices the missing file and queues it again, announced once as willDownload.
        assertEquals(1, events("1", "willDownload"));
        waitUntil(() -> status(android, "1") == FileStatus.downloaded);
        assertArrayEquals(served("1.mp4"), Files.readAllBytes(localFile("media-1").toPath()));
    }

    @Test
    public void fileWithoutDiskIsTriedAgainWhenSpaceFrees() {
        WebAppInterface android = startWithEvents();
        // 4.mp4 is the sparse file of 1L << 42 bytes, so no bank can take it.
        android.queueAddFile("4", "", "");
        waitUntil(() -> status(android, "4") == FileStatus.noDisk);
        // It was tried once before being marked noDisk.
        assertEquals(1, events("4", "nowDownloading"));

        android.queueAddFile("1", AppHost.baseUrl + "/files/1.mp4", "");
        waitUntil(() -> status(android, "1") == FileStatus.downloaded);
        // Removing file 1 frees space, which triggers another attempt at 4.
        android.queueRemoveFile("1");

        // A second nowDownloading event shows the retry, and it ends at noDisk again because 4
        // still fits nowhere.
        waitUntil(() -> events("4", "nowDownloading") == 2 && status(android, "4") == FileStatus.noDisk);
    }

    @Test
    public void mountedVolumeBecomesBank() throws Exception {
        WebAppInterface android = startWithEvents();
        File volume = Files.createTempDirectory("usb").toFile();
        // Android's per-app external files path under the volume; the test expects this path to
        // become the bank id.
        File appFiles = new File(volume, "Android/data/media.topaz.player/files");
        assertTrue(appFiles.mkdirs());
        // A vfat card whose parent's mount comes first, in a table more than a pipe holds.
        StringBuilder table = new StringBuilder("/dev/root on " + volume.getParent() + " type ext4 (rw)\n");
        // Each filler line is about 46 bytes, so 2000 of them put the vfat entry roughly 90 KB
        // into the table.
        for (int i = 0; i < 2000; i++) {
            table.append("proc on /proc/fill/").append(i).append(" type proc (rw,relatime)\n");
        }
        table.append("/dev/block/vold/public:8,1 on ").append(volume).append(" type vfat (rw)\n");
        // new File(null) throws NullPointerException, so this test needs the MOUNT_TABLE
        // environment variable set.
        File mountTable = new File(System.getenv("MOUNT_TABLE"));
        Files.writeString(mountTable.toPath(), table);
        try {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(volume)));
            waitUntil(() -> android.queueGetBanks().contains(appFiles.getPath()));
        } finally {
            // Deleted in finally, so a failed wait doesn't leave the table behind for other tests.
            assertTrue(mountTable.delete());
        }

        // The last page call after the bank appears is the storage-changed event, with a null
        // payload.
        assertEquals("javascript page.onEvent(\"queueStorageChanged\",null)", AppHost.lastLoad());
        for (DiskBank bank : new Gson().fromJson(android.queueGetBanks(), DiskBank[].class)) {
            if (bank.getId().equals(appFiles.getPath())) {
                // Only the bank on the vfat card is checked, and it must report this fixed max
                // file size.
                assertEquals(4294967295L, bank.getMaxFileSize());
            }
        }
    }

    @Test
    public void virtualUrlIsAnsweredFromLocalFile() throws Exception {
        MainActivity activity = AppHost.start().get();
        android(activity).queueAddFile("1", AppHost.baseUrl + "/files/1.mp4", "");
        waitUntil(() -> status(android(activity), "1") == FileStatus.downloaded);
        WebView webView = activity.findViewById(R.id.webview);

        // Calls the client directly with file 1's virtual URL, the way the page's request would
        // arrive.
        WebResourceResponse response = shadowOf(webView).getWebViewClient()
                .shouldInterceptRequest(webView, "https://api.topaz.media/virtual/1");

        try (InputStream data = response.getData()) {
            assertArrayEquals(served("1.mp4"), data.readAllBytes());
        }
        // A virtual URL for an id not in the queue gives null, which leaves the WebView to load it
        // itself.
        assertNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "https://api.topaz.media/virtual/7"));
    }

    @Test
    public void plainDownloaderResumesAfterBrokenRead() throws Exception {
        // CopyOnWriteArrayList, because the server thread adds to it while the test thread reads.
        List<String> ranges = new CopyOnWriteArrayList<>();
        DownloadResult result = downloadBrokenOff(true, ranges);

        assertEquals(FileStatus.downloaded, result.status);
        assertArrayEquals(served("1.mp4"), Files.readAllBytes(new File(result.localPath).toPath()));
        // Exactly one ranged request: the retry after the break.
        assertEquals(1, ranges.size());
        // The range has to start past byte 0 and be open-ended.
        assertTrue(ranges.get(0), ranges.get(0).matches("Range: bytes=[1-9]\\d*-"));

        // A server that ignores the range sends the whole file again, which can't be the tail.
        assertEquals(FileStatus.failed, downloadBrokenOff(false, ranges).status);
    }

    /** Downloads 1.mp4 with AsyncTaskDownloader from a server whose first answer breaks off halfway. */
    private static DownloadResult downloadBrokenOff(boolean servesRanges, List<String> ranges) throws Exception {
        byte[] data = served("1.mp4");
        // Backlog 10, loopback only, and port 0 for a free port.
        ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread serving = new Thread(() -> {
            // Serves exactly two connections: the broken first one and the retry.
            for (int i = 0; i < 2; i++) {
                try (Socket client = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                    int from = 0;
                    // Reads headers up to the blank line. If the client closes early, readLine
                    // returns null and the NullPointerException is swallowed below.
                    for (String line = request.readLine(); !line.isEmpty(); line = request.readLine()) {
                        if (line.startsWith("Range: ") && servesRanges) {
                            ranges.add(line);
                            // Stripping the non-digits from "Range: bytes=150000-" leaves 150000
                            // as the start offset. With servesRanges false, from stays 0 and the
                            // reply is a full 200.
                            from = Integer.parseInt(line.replaceAll("\\D", ""));
                        }
                    }
                    OutputStream out = client.getOutputStream();
                    // Content-Length counts from the offset, so a ranged reply for 300000 bytes
                    // from 150000 declares 150000.
                    out.write(("HTTP/1.1 " + (from == 0 ? "200 OK" : "206 Partial Content") + "\r\nContent-Length: "
                            + (data.length - from) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    // The first answer breaks off halfway with a reset connection.
                    out.write(data, from, i == 0 ? data.length / 2 : data.length - from);
                    out.flush();
                    if (i == 0) {
                        // The pause gives the client time to read the half already sent before the
                        // reset.
                        Thread.sleep(200);
                        // Linger on with a zero timeout makes the close send a reset instead of a
                        // normal end, so the client sees a read error rather than a short body.
                        client.setSoLinger(true, 0);
                    }
                } catch (Exception ignored) {
                }
            }
        });
        serving.start();
        AtomicReference<DownloadResult> result = new AtomicReference<>();
        // Overrides onDownloadComplete to capture the downloader's result for the waiting test
        // thread.
        MediaPackageThreadSafe mediaPackage = new MediaPackageThreadSafe(RuntimeEnvironment.getApplication(), android(AppHost.start().get())) {
            @Override
            public synchronized void onDownloadComplete(DownloadResult downloadResult) {
                result.set(downloadResult);
            }
        };
        DownloadParams params = new DownloadParams();
        // The served folder has no file for id 3; every byte comes from this socket server.
        params.fileId = "3";
        params.url = "http://127.0.0.1:" + server.getLocalPort() + "/3.mp4";

        AsyncTaskDownloader.start(mediaPackage, params);
        waitUntil(() -> result.get() != null);
        server.close();
        return result.get();
    }

    /** The file of that name in any bank of the app, or null. */
    private static File localFile(String name) {
        // getExternalFilesDirs can hold null entries for volumes that aren't available, hence the
        // null check.
        File[] dirs = RuntimeEnvironment.getApplication().getExternalFilesDirs(null);
        for (File dir : dirs) {
            if (dir != null && new File(dir, name).exists()) {
                return new File(dir, name);
            }
        }
        // Internal storage is checked last.
        File internal = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        return internal.exists() ? internal : null;
    }
}
