/*
 * Downloads one or more image URLs off the UI thread and decodes each into a Bitmap. Each image is
 * then re-compressed and its bytes Base64-encoded. The last URL that succeeded, with its encoding,
 * goes to a callback on the UI thread. imageUrl and encoded are kept as fields because
 * onPostExecute receives only the encoded string and still needs the matching URL. A failure is
 * logged for its URL and the loop goes on; if no URL succeeds, the callback is not called.
 */
package com.tordetec.appsponsorsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.tordetec.appsponsorsdk.utils.Base64;
import com.tordetec.appsponsorsdk.utils.ByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class ImageCacheTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "ImageCacheTask";
    /**
     * Called at most once per run, and only when an encoding was produced.
     */
    private ImageCacheTaskCallback callback;
    private String imageUrl;
    private String encoded;
    private JSONObject response;

    public ImageCacheTask(ImageCacheTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        Log.i(TAG, "ImageCacheTask doInBackground");
        // Each URL whose image decodes overwrites imageUrl and encoded together, so the callback
        // gets the last image that decoded with its own URL.
        for (String param : params) {
            // Null and empty entries are skipped without opening a connection.
            if (param != null && !param.equals("")) {
                InputStream inputStream = null;
                try {
                    Log.i(TAG, "ImageCacheTask start with URL " + param);
                    URL imageURL = new URL(param);

                    URLConnection connection = imageURL.openConnection();
                    if (connection.getUseCaches()) {
                        Log.i(TAG, "This connections uses cache");
                        connection.setUseCaches(true);
                    } else {
                        Log.i(TAG, "This connections DOES NOT uses cache");
                    }
                    connection.connect();
                    inputStream = connection.getInputStream();
                    Bitmap sourceBitmap;
                    if ((Object) inputStream instanceof Bitmap) {
                        Log.i(TAG, "typecast to bitmap");
                        sourceBitmap = (Bitmap) (Object) inputStream;
                    } else {
                        Log.i(TAG, "not bitmap, most likely an inputstream");
                        sourceBitmap = BitmapFactory.decodeStream(inputStream);
                    }
                    // decodeStream returns null for data it cannot decode; that URL then leaves
                    // any earlier result in place.
                    if(sourceBitmap != null) {
                        String mimeType = connection.getContentType();
                        ByteArrayOutputStream iconBytestream = new ByteArrayOutputStream();
                        // GIF is written out as lossless PNG; JPEG is re-encoded at quality 50; any
                        // other or missing content type gives PNG.
                        if ("image/gif".equals(mimeType)) {
                            sourceBitmap.compress(Bitmap.CompressFormat.PNG, 100, iconBytestream);
                        } else if ("image/jpeg".equals(mimeType)) {
                            sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 50, iconBytestream);
                        } else {
                            sourceBitmap.compress(Bitmap.CompressFormat.PNG, 100, iconBytestream);
                        }

                        // The package's own Base64 helper is given the platform's DEFAULT flag.
                        encoded = Base64.encodeToString(iconBytestream.toByteArray(), android.util.Base64.DEFAULT);
                        imageUrl = param;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "pre_cache Exception EXCEPTION: " + e.getMessage());
                } finally {
                    // Closing the stream releases the connection.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        // Null when no URL decoded, since encoded starts out null.
        return encoded;
    }

    protected void onPostExecute(String s) {
        // Runs on the UI thread; a null or empty result skips the callback, so callers hear
        // nothing at all when every URL failed.
        if ( s != null && s.length() > 0 ) {
            Log.i(TAG, "pre_cache results: NON empty");
            callback.onTaskDone(imageUrl, s);
        } else {
            Log.i(TAG, "pre_cache results: empty");
        }
    }


    public interface ImageCacheTaskCallback {
        void onTaskDone(String imageUrl, String encoded);
    }
}
