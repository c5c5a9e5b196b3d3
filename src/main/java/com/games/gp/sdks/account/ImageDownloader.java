/*
 * Stores each ad image as a file in the app cache, named from the hex of the URL string's hash. A
 * file is downloaded only when absent and is then decoded with BitmapFactory. A failed download
 * deletes the partial file, so the next call retries, and getAdPic returns null. isHasFile only
 * checks whether the file is there.
 */
package com.games.gp.sdks.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.games.gp.sdks.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Ad images are downloaded once into the app's cache dir, named by the URL's hash, and decoded
 * from there.
 */
public class ImageDownloader {
    private File mDir;

    public ImageDownloader(Context context) {
        mDir = context.getCacheDir();
    }

    public Bitmap getAdPic(String url) {
        File file = getFile(url);
        try {
            if (!file.exists())
                download(url, file);
        } catch (Exception e) {
            file.delete();
            Logger.printStackTrace(e);
            return null;
        }
        // decodeFile returns null if the cached file is not a decodable image, so callers must
        // handle null even after a successful download.
        return BitmapFactory.decodeFile(file.getPath());
    }

    public boolean isHasFile(String url) {
        return getFile(url).exists();
    }

    private File getFile(String url) {
        // Example: a hashCode of -1 gives ad_ffffffff, because toHexString treats the int as
        // unsigned.
        return new File(mDir, "ad_" + Integer.toHexString(url.hashCode()));
    }

    private void download(String url, File file) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
