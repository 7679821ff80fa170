/*
 * Downloads the bytes behind one URL on a background thread and hands them to a ResultListener on
 * the main thread, passing null on any failure. doInBackground calls get, which opens an
 * HttpURLConnection and collects its stream through streamToBytes; onPostExecute then passes the
 * result on.
 */
package com.caldaza.ads;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class ImageDownloader extends AsyncTask<String, Void, byte[]> {
    private static final String TAG = ImageDownloader.class.getSimpleName();
    private ResultListener callback;

    /**
     * Leaves the callback null, so the downloaded bytes are discarded.
     */
    public ImageDownloader() {

    }

    public ImageDownloader(ResultListener callback) {
        this.callback = callback;
    }

    @Override
    protected byte[] doInBackground(String... params) {
        // Only the first argument is used; a null path yields null without a request.
        String path = params[0];
        byte[] bytes = null;
        if (path != null) {
            try {
                bytes = get(path);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "GifDecode OOM: " + path, e);
            }
        }
        return bytes;
    }

    private byte[] streamToBytes(InputStream stream) {
        // Reads in 1024-byte chunks until read returns -1 at the end of the stream.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
        byte[] bytes = new byte[1024];
        int readBytes = -1;
        try {
            while ((readBytes = stream.read(bytes)) >= 0) {
                buffer.write(bytes, 0, readBytes);
            }
        } catch (IOException e) {
            // A read that breaks off leaves a partial image: report the download as failed.
            return null;
        }
        return buffer.toByteArray();
    }

    /**
     * Reads the raw bytes behind a url.
     *
     * @param path
     *            The url to read
     * @return the bytes read, or null on failure
     */
    public byte[] get(String path) {
        byte[] rawBytes = null;
        try {
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
                // An HTTP error status makes getInputStream throw, which is caught below and gives
                // null; the connection is disconnected either way.
                rawBytes = streamToBytes(conn.getInputStream());
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rawBytes;
    }

    @Override
    protected void onPostExecute(byte[] bytes) {
        super.onPostExecute(bytes);
        if (callback != null) callback.onPostExecute(bytes);
    }

    public interface ResultListener {
        void onPostExecute(byte[] imgByte);
    }
}
