/*
 * Keeps a local copy of a video URL in a fixed folder on external storage, naming each file by the
 * MD5 hex of its URL. All work starts in the constructor. It checks that storage is mounted,
 * creates the folder, and then either reports an existing file or trims the folder oldest-first to
 * 32 MB and streams the URL to disk on an AsyncTask. Results reach IVideoCacheHelperListener
 * through a Handler on the main looper, except onNoCacheFileFound, which is called directly on the
 * constructing thread. An existing file counts as complete, so a download that fails with an I/O
 * error deletes what it wrote.
 */
package com.tordetec.appsponsorsdk.video;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tordetec.appsponsorsdk.BuildConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoCacheHelper {

    private static final String TAG = VideoCacheHelper.class.getSimpleName();

    public static final String EXTERNAL_CACHE_FOLDER = "/appsponsors/";

    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes; checkCacheFolder trims only once the folder's total
     * goes above this.
     */
    private static final long CACHE_FOLDER_SIZE_LIMITATION = 32 * 1024 * 1024; // 32MB

    /**
     * Passed to onCacheError when storage is not mounted, and also when no cached file exists and
     * requireRightTime is true.
     */
    public int ERROR_CODE_NO_EXTERNAL_STORAGE = 1;

    /**
     * Passed to onCacheError on a non-200 response, a malformed URL or an I/O failure during the
     * download.
     */
    public int ERROR_CODE_CONNECTION_FAILED = 2;

    /**
     * Bound to the main looper, so every posted callback runs on the UI thread whatever thread
     * builds the helper.
     */
    private Handler mHandle = new Handler(Looper.getMainLooper());

    /**
     * May be null; then no callback fires, but a missing file is still downloaded when
     * autoDownload is true.
     */
    private IVideoCacheHelperListener mListener;

    /**
     * Same as the four-argument constructor with autoDownload true, so a missing file is always
     * fetched.
     */
    public VideoCacheHelper(String resourceUrl, IVideoCacheHelperListener listener, boolean requireRightTime) {
        this(resourceUrl, listener, requireRightTime, true);
    }

    public VideoCacheHelper(String resourceUrl, IVideoCacheHelperListener listener, boolean requireRightTime,
            boolean autoDownload) {

        mListener = listener;

        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other state, read-only
        // included, ends here with the storage error posted.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            if (mListener != null) {
                mHandle.post(new Runnable() {

                    @Override
                    public void run() {
                        mListener.onCacheError(ERROR_CODE_NO_EXTERNAL_STORAGE);

                    }
                });
            }

        } else {
            File cacheFolder = new File(getRootTordeTecCacheFolder());
            if (!cacheFolder.exists()) {
                // mkdir creates only the last level of the path, so the external storage root must
                // already exist.
                cacheFolder.mkdir();
            }
            // md5 returns null for a null or empty URL, and then no callback fires and nothing is
            // downloaded.
            String fileName = md5(resourceUrl);
            if (fileName != null) {
                final String filePath = getCacheFilePath(fileName);
                File file = new File(filePath);
                // An existing file is taken as complete. A download that fails partway deletes its
                // file.
                if (file.exists()) {
                    // cache file exists
                    if (mListener != null) {
                        // When the helper is built on the main thread, both callbacks fire only
                        // after the constructor returns.
                        mHandle.post(new Runnable() {

                            @Override
                            public void run() {
                                mListener.onFileReady();
                                // Only this path calls onFileReadyToPlay; a fresh download ends
                                // with onFileReady alone.
                                mListener.onFileReadyToPlay(Uri.parse(filePath));

                            }
                        });
                    }
                } else {
                    // cache file not exist
                    if (mListener != null) {
                        if (!autoDownload) {
                            // Playback caching is disabled
                            mListener.onNoCacheFileFound();

                            return;
                        }

                        // With requireRightTime false the miss is reported synchronously; with it
                        // true, a posted onCacheError carrying ERROR_CODE_NO_EXTERNAL_STORAGE is
                        // sent instead, and the download below starts either way.
                        if (!requireRightTime) {
                            mListener.onNoCacheFileFound();
                        } else {
                            mHandle.post(new Runnable() {

                                @Override
                                public void run() {
                                    mListener.onCacheError(ERROR_CODE_NO_EXTERNAL_STORAGE);

                                }
                            });
                        }

                    }

                    // Playback caching is disabled, with or without a listener.
                    if (!autoDownload) {
                        return;
                    }

                    // Trim failures are swallowed so they never stop the download. The trim runs
                    // before the new file is written, so the folder can exceed 32 MB by this
                    // download until a later helper trims it.
                    try {
                        // clean cache folder if it's larger than we want
                        checkCacheFolder();
                    } catch (Exception e) {

                    }
                    downloadFile(file, resourceUrl);
                }
            }

        }
    }

    /**
     * The folder path ends with a slash, so getCacheFilePath can append the bare hash.
     */
    private String getRootTordeTecCacheFolder() {
        return Environment.getExternalStorageDirectory() + EXTERNAL_CACHE_FOLDER;
    }

    private String getCacheFilePath(String fileName) {
        return getRootTordeTecCacheFolder() + fileName;
    };

    /**
     * Deletes files oldest-first by lastModified until the folder is at or under 32 MB, and
     * returns at once when it is not above the limit. Example: a 40 MB folder holding 10, 20 and
     * 10 MB files (oldest first) loses the first 10 MB file and stops at 30 MB.
     */
    private void checkCacheFolder() {
        File cacheFolder = new File(getRootTordeTecCacheFolder());
        // Recursive total, so files in subfolders count toward the limit.
        long cacheFolderSize = fileSize(cacheFolder);
        long desiredCacheSize = 0;
        if (cacheFolder.isDirectory() && cacheFolderSize > CACHE_FOLDER_SIZE_LIMITATION) {
            desiredCacheSize = CACHE_FOLDER_SIZE_LIMITATION;
        }
        else{
            return;
        }
        File[] files = cacheFolder.listFiles();
        List<File> filesList = new ArrayList<File>(Arrays.asList(files));
        // oldest files first
        Collections.sort(filesList, new Comparator<File>() {

            @Override
            public int compare(File file1, File file2) {
                return Long.compare(file1.lastModified(), file2.lastModified());
            }

        });

        final int filesCount = filesList.size();
        long currentSize = cacheFolderSize;
        for (int i = 0; i < filesCount; i++) {
            File file = filesList.get(i);
            // Size is read before delete, because a deleted file would report 0.
            currentSize -= fileSize(file);
            file.delete();
            // The check runs after each delete, so at least one file is removed once the limit is
            // passed.
            if (currentSize <= desiredCacheSize) {
                return;
            }
        }
    }

    /**
     * Streams the URL into file on an AsyncTask. The listener hears onFileReady only after a 200
     * response and a complete copy, and onCacheError otherwise.
     */
    private void downloadFile(final File file, String url) {
        if (BuildConstant.isDebugBuild) {
            Log.d(TAG, "try to download " + url + " to " + file.toString());
        }
        new AsyncTask<String, Integer, Long>() {
            @Override
            protected Long doInBackground(final String... aurl) {
                Long result = (long) 0;
                // execute passes the single url, so aurl holds exactly that one element.
                if (aurl.length >= 1) {
                    long startTime = System.currentTimeMillis();
                    try {
                        URL movieUrl = new URL(aurl[0]);
                        HttpURLConnection urlConnection = (HttpURLConnection) movieUrl.openConnection();
                        // 600000 ms is ten minutes; only the connect phase gets this timeout, and
                        // reads use the connection's default.
                        urlConnection.setConnectTimeout(600000);
                        urlConnection.connect();
                        // Any other status posts a connection error before a file is created.
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            // getContentLength gives -1 when the server sends no length; the value
                            // is used only for the debug log.
                            int lengthOfFile = urlConnection.getContentLength();
                            if (BuildConstant.isDebugBuild) {
                                Log.d(TAG, "video file size " + lengthOfFile / 1024 + "k");
                            }
                            

                            // begin download
                            file.createNewFile();
                            InputStream is = urlConnection.getInputStream();
                            // A new FileOutputStream truncates the file, and the loop copies in 32
                            // KB chunks until read returns -1.
                            FileOutputStream fos = new FileOutputStream(file);
                            int totalDownloaded = 0;
                            byte data[] = new byte[32768];
                            int count = 0;
                            while ((count = is.read(data)) != -1) {
                                totalDownloaded += count;
                                fos.write(data, 0, count);
                            }
                            is.close();
                            fos.close();
                            if (BuildConstant.isDebugBuild) {
                                Log.d(TAG, "total download " + totalDownloaded / 1024 + "k");
                                Log.d(TAG, "total download time : " + (System.currentTimeMillis() - startTime) / 1000
                                        + "s");
                            }
                            // Posted only after both streams close, so the file on disk is
                            // complete when onFileReady fires.
                            mHandle.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (mListener != null) {
                                        mListener.onFileReady();

                                    }

                                }
                            });

                        } else {
                            postCacheError();
                        }

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        postCacheError();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A partial file would be taken as complete by the next helper.
                        file.delete();
                        postCacheError();
                    }

                }

                return result;
            }

            @Override
            protected void onPostExecute(Long result) {

            }
        }.execute(url);

    }

    /**
     * Tells the listener on the main thread, like the other callbacks, that the download failed.
     */
    private void postCacheError() {
        mHandle.post(new Runnable() {

            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onCacheError(ERROR_CODE_CONNECTION_FAILED);
                }
            }
        });
    }

    /**
     * Returns 0 for a missing path; a directory sums its children recursively.
     */
    private long fileSize(File file) {
        long size = 0;
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File fileTmp : files) {
                    size += fileSize(fileTmp);
                }
            } else {
                size = file.length();
            }
        }

        return size;
    }

    /**
     * Callbacks from the helper; all of them except onNoCacheFileFound arrive on the main thread.
     */
    public interface IVideoCacheHelperListener {
        void onFileReady();

        void onFileReadyToPlay(Uri uri);

        void onCacheError(int reasonId);

        void onNoCacheFileFound();

    }

    /**
     * Returns the 32-character lowercase hex MD5 of s's default-charset bytes, or null for null or
     * empty s. Example: a digest byte of -1 becomes 0xFF & -1 = 255, written as "ff"; a byte of 10
     * gives "a", which is padded to "0a".
     */
    public static String md5(String s) {
        MessageDigest digest;
        String hash = null;
        if (s != null && s.length() != 0) {
            try {
                digest = MessageDigest.getInstance("MD5");
                digest.update(s.getBytes());
                byte messageDigest[] = digest.digest();

                // Create Hex String
                StringBuffer hexString = new StringBuffer();
                for (byte aMessageDigest : messageDigest) {
                    String tempHash = Integer.toHexString(0xFF & aMessageDigest);
                    while (tempHash.length() < 2) {
                        tempHash = "0" + tempHash;
                    }
                    hexString.append(tempHash);
                }
                hash = hexString.toString();

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        return hash;
    }

}
