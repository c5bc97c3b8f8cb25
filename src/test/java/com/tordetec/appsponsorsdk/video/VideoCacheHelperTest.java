package com.tordetec.appsponsorsdk.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.tordetec.Loop;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoCacheHelperTest {

    private static final String URL = "https://bidder.adnetwork.example/video.png?w=16&h=16";

    private final List<String> heard = new CopyOnWriteArrayList<String>();
    private final VideoCacheHelper.IVideoCacheHelperListener listener = new VideoCacheHelper.IVideoCacheHelperListener() {
        @Override
        public void onFileReady() {
            heard.add("ready");
        }

        @Override
        public void onFileReadyToPlay(Uri uri) {
            heard.add("play " + uri);
        }

        @Override
        public void onCacheError(int reasonId) {
            heard.add("error " + reasonId + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread"));
        }

        @Override
        public void onNoCacheFileFound() {
            heard.add("none");
        }
    };

    private static File cacheFolder() {
        return new File(Environment.getExternalStorageDirectory(), "appsponsors");
    }

    @Test
    public void downloadIsCachedUnderItsMD5AndFoundByTheNextHelper() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new VideoCacheHelper(URL, listener, false);
        Loop.until("the download", () -> heard.contains("ready"));
        assertEquals(Arrays.asList("none", "ready"), heard);
        File cached = new File(cacheFolder(), "3942768460f5260b5887300378332692");
        assertEquals(cached.getName(), VideoCacheHelper.md5(URL));
        assertTrue(cached.length() > 0);

        heard.clear();
        new VideoCacheHelper(URL, listener, false);
        Loop.until("the cached file", () -> heard.size() == 2);
        assertEquals(Arrays.asList("ready", "play " + cached.getPath()), heard);
    }

    /** Serves one answer that stops partway through its body, as a dropped connection does. */
    private static String cutOffDownload() throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket closing = server; Socket socket = server.accept()) {
                socket.getInputStream().read(new byte[4096]);
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\npartial"
                        .getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }).start();
        return "http://localhost:" + server.getLocalPort() + "/video.mp4";
    }

    @Test
    public void failedDownloadIsToldOnTheMainThreadAndLeavesNoFile() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String cutOff = cutOffDownload();
        new VideoCacheHelper(cutOff, listener, false);
        Loop.until("the cut-off download", () -> heard.size() == 2);
        assertEquals(Arrays.asList("none", "error 2"), heard);
        assertFalse(new File(cacheFolder(), VideoCacheHelper.md5(cutOff)).exists());

        heard.clear();
        new VideoCacheHelper("https://bidder.adnetwork.example/missing.mp4", listener, false);
        Loop.until("the refused download", () -> heard.size() == 2);
        assertEquals(Arrays.asList("none", "error 2"), heard);
    }

    @Test
    public void withoutExternalStorageNothingIsCached() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        new VideoCacheHelper(URL, listener, false);
        Loop.until("the error", () -> heard.size() == 1);
        assertEquals("error 1", heard.get(0));
    }

    @Test
    public void folderOverItsLimitLosesItsOldestFiles() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cacheFolder().mkdirs();
        File oldest = new File(cacheFolder(), "oldest");
        File newest = new File(cacheFolder(), "newest");
        for (File file : new File[] {oldest, newest}) {
            try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
                sparse.setLength(20 * 1024 * 1024);
            }
        }
        oldest.setLastModified(1000);

        new VideoCacheHelper(URL, listener, false);
        assertFalse(oldest.exists());
        assertTrue(newest.exists());
        Loop.until("the download", () -> heard.contains("ready"));
    }
}
